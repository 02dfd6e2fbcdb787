/*
 * Stand-in for the native crash capture library, whose signal handler can't load in a JVM. It
 * checks that the crash report file can be written and answers as the library would.
 */
package xi.evrito.jndcrash.ndc;

import java.io.FileOutputStream;
import java.io.IOException;

public class NDCrash {

    public static NDCrashError initializeInProcess(String crashReportPath, NDCrashUnwinder unwinder) {
        try {
            // Ignores unwinder and installs no handler, unlike the native library.
            new FileOutputStream(crashReportPath, true).close();
        } catch (IOException e) {
            return NDCrashError.error_report_file;
        }
        return NDCrashError.ok;
    }
}
