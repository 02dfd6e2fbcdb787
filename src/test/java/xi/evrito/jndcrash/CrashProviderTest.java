/*
 * Checks that resolving the crash provider's authority starts crash capture. The app is marked
 * debuggable, so DebugLog lines get written, and unwinder 2 is stored in NDC_PREFS. Stored 2
 * matches libunwindstack, the third NDCrashUnwinder constant, and the NDC_PROVIDER log must name
 * it along with crash.txt in filesDir. The report file must exist afterwards.
 */
package xi.evrito.jndcrash;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashProviderTest {

    @Test
    public void startsCrashCaptureWithStoredUnwinder() {
        Application app = RuntimeEnvironment.getApplication();
        // DebugLog writes only for debuggable apps. Without this flag, the log lines checked below
        // would never be written.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // commit() writes synchronously, so the stored unwinder is in place before the provider
        // starts.
        app.getSharedPreferences("NDC_PREFS", Context.MODE_PRIVATE).edit()
                .putInt("unwinder_for_next_launch", 2).commit();

        // The host creates the provider when its authority is first resolved.
        app.getContentResolver().query(Uri.parse("content://com.evrito.deviceid.crashprovider"), null, null, null, null);
        shadowOf(Looper.getMainLooper()).idle();

        File report = new File(app.getFilesDir(), "crash.txt");
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NDC_PROVIDER")) {
            lines.add(item.msg);
        }
        assertTrue(lines.toString(), lines.contains("Previous crash file source start mainApplication: " + report.getAbsolutePath()));
        assertTrue(lines.toString(), lines.contains("In-process signal handler is initialized with result: ok unwinder: libunwindstack"));
        // In this build the file exists because NDCrash opens it for append, which creates it.
        assertTrue(report.exists());
    }
}
