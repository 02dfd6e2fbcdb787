/*
 * Builds an Error whose message gives the stall length in milliseconds. Its stack is the main
 * thread's stack, not the stack of the thread that creates it, so a report shows where the main
 * thread was stuck.
 */
package xi.evrito.jndcrash.anr

import android.os.Looper

/**
 * Carries the main thread's stack trace at the moment a stall was detected.
 */
class ANRError private constructor(message: String) : Error(message) {

    companion object {
        fun newAnrError(duration: Long): ANRError {
            val mainThread = Looper.getMainLooper().thread
            val error = ANRError("Application Not Responding for at least $duration ms")
            error.stackTrace = mainThread.stackTrace
            return error
        }
    }
}
