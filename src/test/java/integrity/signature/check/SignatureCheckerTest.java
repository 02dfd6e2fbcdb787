/*
 * Checks SignatureChecker.checkSignature against the signatures recorded for the app. With none
 * readable, nothing is queued on the main looper. With a certificate that is not the app's, one
 * task is queued between 2 and 6 seconds ahead. The clock is never advanced, so that task stays
 * pending when the test ends.
 */
package integrity.signature.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SignatureCheckerTest {

    @Test
    public void foreignCertificateSchedulesExit() {
        Application app = RuntimeEnvironment.getApplication();

        // No readable signature: nothing is scheduled.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = null;
        SignatureChecker.checkSignature(app);
        // Duration.ZERO means no task is pending on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("30820122300d06092a864886f70d0101")};
        long now = SystemClock.uptimeMillis();
        SignatureChecker.checkSignature(app);

        // The exit is left queued on the main looper, never run.
        long delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - now;
        assertTrue("exit scheduled " + delay + " ms later", delay >= 2000 && delay <= 6000);
    }
}
