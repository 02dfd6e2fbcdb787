/*
 * Drives ANRWatcher with a 100 ms timeout. A sleep on the test thread must be reported once, to
 * the callback set last, and saved through DataStore. The next watcher must get that trace as the
 * previous ANR. The store is cleared after that read, so the watcher after that gets null. A
 * second test checks that the exception trigger throws to its caller.
 */
package xi.evrito.jndcrash.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ANRWatcherTest {

    /**
     * Records every callback. The methods are synchronized because a callback may come from a
     * thread other than the test's.
     */
    private static class Reports implements ANRAppCallback {
        final List<String> stalls = new ArrayList<>();
        final List<String> previous = new ArrayList<>();

        @Override
        public synchronized void onAppNotResponding(String stackTrace) {
            stalls.add(stackTrace);
        }

        @Override
        public synchronized void onCheckPreviousANR(String stackTrace) {
            previous.add(stackTrace);
        }
    }

    @Test
    public void stallIsReportedKeptAndHandedOnOnce() {
        Application app = RuntimeEnvironment.getApplication();
        Reports first = new Reports();
        Reports replacement = new Reports();
        ANRWatcher watcher = new ANRWatcher(app, 100, first);
        // The callback is replaced before start, so only replacement may see the stall.
        watcher.setWatchdogANRCallback(replacement);
        watcher.startWatchdog();

        // Robolectric runs the test on the main looper's thread, so the main-thread stack in
        // ANRError includes ANRTests.sleep.
        watcher.startTestSleep();
        watcher.stopWatchdog();

        assertEquals(0, first.stalls.size());
        assertEquals(1, replacement.stalls.size());
        String trace = replacement.stalls.get(0);
        assertTrue(trace, trace.contains("Application Not Responding") && trace.contains("ANRTests.sleep"));
        // Reading the same trace back through DataStore shows the watcher saved it.
        assertEquals(trace, new DataStore(app).readANRTraceFile());

        Reports next = new Reports();
        // Constructing a watcher is enough to hand over the kept trace, exactly once.
        new ANRWatcher(app, 100, next);
        assertEquals(1, next.previous.size());
        assertEquals(trace, next.previous.get(0));

        Reports afterNext = new Reports();
        // The previous watcher cleared the store after reading it, and DataStore reads a missing
        // file as null.
        new ANRWatcher(app, 100, afterNext);
        assertNull(afterNext.previous.get(0));
    }

    @Test
    public void testExceptionThrows() {
        ANRWatcher watcher = new ANRWatcher(RuntimeEnvironment.getApplication(), 100, new Reports());

        // The IllegalStateException from ANRTests must reach the caller's thread.
        assertThrows(IllegalStateException.class, watcher::startTestException);
    }
}
