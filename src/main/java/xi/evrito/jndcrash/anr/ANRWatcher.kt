/*
 * Wraps an ANRWatchDog bound to a handler on the constructing thread's looper, or on the main
 * looper if that thread has none, and exposes start, stop, callback and test triggers.
 * Constructing it already runs the watchdog's previous-ANR check.
 */
package xi.evrito.jndcrash.anr

import android.content.Context
import android.os.Handler
import android.os.Looper
import xi.evrito.jndcrash.DebugLog

class ANRWatcher(
    context: Context,
    timeoutInterval: Long = ANRWatchDog.DEFAULT_ANR_TIMEOUT,
    anrAppCallback: ANRAppCallback
) {
    private var handlerUI: Handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    private val watchDog = ANRWatchDog(context, handlerUI, timeoutInterval, anrAppCallback)
    private val tests = ANRTests()

    private val logger = DebugLog(context, "ANR_WATCHER")

    @Throws(Throwable::class)
    fun startTestException() {
        logger.e("Test exception started")
        tests.exception()
    }

    fun startTestSleep() {
        logger.e("Test sleep started")
        tests.sleep()
    }

    fun startTestInfiniteLoop() {
        logger.e("Test infinite loop started")
        tests.infiniteLoop()
    }

    fun startTestDeadLock() {
        logger.e("Test dead lock started")
        tests.deadLock()
    }

    fun startWatchdog() {
        logger.e("watchdog started")
        // Thread.start may be called only once, so a stopped watchdog cannot be restarted through
        // this object.
        watchDog.start()
    }

    fun stopWatchdog() {
        logger.e("watchdog stopped")
        // The watchdog ends when the interrupt lands during its sleep.
        watchDog.interrupt()
    }

    fun setWatchdogANRCallback(callback: ANRAppCallback) {
        logger.e("watchdog callback set")
        watchDog.setANRCallback(callback)
    }
}
