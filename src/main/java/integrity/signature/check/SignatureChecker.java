/*
 * Reads the app's first signing certificate and, if the hash of its string form differs from a
 * fixed value, schedules the process to exit on the main thread a few seconds later.
 */
package integrity.signature.check;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;

import java.util.Random;

public class SignatureChecker {
    // Exits the process after a random delay when the signing certificate does not match the expected hash.
    public static void checkSignature(Context context) {
        Signature[] signatures = null;
        try {
            signatures = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        }
        catch (Exception e) {}

        // A failed package lookup leaves signatures null, so the check is skipped instead of
        // leading to an exit.
        if (signatures == null || signatures[0] == null) {
            return;
        }

        String value = signatures[0].toCharsString();
        if (value != null && value.hashCode() != Integer.valueOf("1064545897").intValue()) {
            Handler handler = new Handler(Looper.getMainLooper());
            // nextInt(5) gives 0 to 4, so the delay is 2 to 6 seconds; for example, 3 gives 5
            // seconds, which is 5000 ms.
            int delayInSec = 2 + new Random().nextInt(5);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    System.exit(0);
                }
            }, 1000 * delayInSec);
        }
    }
}
