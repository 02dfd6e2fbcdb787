/*
 * Watcher hooks: one gets the trace of a stall seen now, the other gets the trace kept from the
 * last run when a watcher starts.
 */
package xi.evrito.jndcrash.anr

interface ANRAppCallback {
    fun onAppNotResponding(stackTrace: String)

    /**
     * Gets the trace saved by the previous run, or null when it had no ANR.
     */
    fun onCheckPreviousANR(stackTrace: String?)
}
