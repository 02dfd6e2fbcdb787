/*
 * Detects a stalled UI thread from a background thread by posting a reset task to the UI handler
 * and checking after each sleep whether it ran. A shared AtomicLong counts the milliseconds since
 * the last reset, and a volatile flag keeps it to one report per stall. On construction it hands
 * any trace saved by an earlier run to the callback and then clears it.
 */
package xi.evrito.jndcrash.anr

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.atomic.AtomicLong
import xi.evrito.jndcrash.DebugLog

class ANRWatchDog(
    private val context: Context,
    handlerUI: Handler?,
    private val timeoutInterval: Long = DEFAULT_ANR_TIMEOUT,
    private var anrAppCallback: ANRAppCallback,
) : Thread() {

    private val dataStore: ANRStoreCallback by lazy { DataStore(context) }
    private var uiHandler: Handler = Handler(Looper.getMainLooper())
    private val logger = DebugLog(context, "ANR-library")
    companion object {
        private val DEFAULT_ANR_APP_CALLBACK: ANRAppCallback =
            object : ANRAppCallback {
                override fun onAppNotResponding(stackTrace: String) {
                }

                override fun onCheckPreviousANR(stackTrace: String?) {
                }
            }

        const val DEFAULT_ANR_TIMEOUT: Long = 4000 //ms
    }

    init {
        if (handlerUI != null)
            uiHandler = handlerUI
        logger.e("watchdog init started")
        val stackTrace = dataStore.readANRTraceFile()
        logger.e("watchdog read anr file: $stackTrace")
        logger.e("watchdog previous anr check")
        anrAppCallback.onCheckPreviousANR(stackTrace)
        // Clearing right after the callback means a stored trace is passed to onCheckPreviousANR
        // on only one start.
        dataStore.saveANRTraceFile(null)
    }

    /**
     * Passing null installs the no-op default callback; returns this so calls can be chained.
     */
    fun setANRCallback(appCallback: ANRAppCallback?): ANRWatchDog {
        this.anrAppCallback = if (appCallback == null) DEFAULT_ANR_APP_CALLBACK else appCallback
        return this
    }

    private val tick = AtomicLong(0)

    @Volatile
    private var reported = false
    private val ticker = Runnable {
        tick.set(0)
        reported = false
    }

    override fun run() {
        logger.e("watchdog run started")
        logger.e("watchdog thread:${uiHandler.looper}")
        this.name = "ANR-WatchDog"
        while (!isInterrupted) {
            // getAndAdd returns the old count, so only a counter that was reset to zero triggers a
            // new post; with a 4000 ms interval, a stalled UI thread sees 4000, then 8000, and no
            // extra tickers queue up.
            val needPost = tick.getAndAdd(timeoutInterval) == 0L
            if (needPost) {
                uiHandler.post(ticker)
            }
            try {
                sleep(timeoutInterval)
            } catch (e: InterruptedException) {
                logger.e("\nWatchdog interrupted:${e.message}")
                // Catching the exception cleared the interrupt flag, so it is set again before the
                // thread ends.
                currentThread().interrupt()
                return

            }
            logger.e("watchdog thread:${uiHandler.looper}")
            // A nonzero tick means the ticker did not run during the sleep; reported stays true
            // until the ticker runs, so one stall gives one report.
            if (tick.get() != 0L && !reported) {
                val anrError: ANRError = ANRError.newAnrError(tick.get())
                val stackTrace = readStackTrace(anrError)
                Log.e("ANR-library", "\n\n---------------watchdog ANR detected---------------")
                dataStore.saveANRTraceFile(stackTrace)
                anrAppCallback.onAppNotResponding(stackTrace)
                reported = true
            }
        }
        logger.e("watchdog ANR run ended")
    }

    private fun readStackTrace(error: ANRError): String {
        logger.e("watchdog ANR read stacktrace")
        val stringWriter = StringWriter()
        error.printStackTrace(PrintWriter(stringWriter))
        return stringWriter.buffer.toString()
    }
}
