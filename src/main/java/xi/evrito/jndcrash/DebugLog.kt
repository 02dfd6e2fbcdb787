/*
 * The debuggable flag is read once, in the constructor. After that, e() only checks a field and
 * then either writes the line or does nothing.
 */
package xi.evrito.jndcrash

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

/**
 * Writes error-level log lines under one tag, only when the app is debuggable.
 */
class DebugLog(context: Context, private val tag: String) {
    private val enabled = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    fun e(message: String) {
        if (enabled)
            Log.e(tag, message)
    }
}
