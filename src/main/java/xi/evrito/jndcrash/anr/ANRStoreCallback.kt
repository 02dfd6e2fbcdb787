/*
 * Keeps at most one ANR trace between runs; DataStore implements it with one file.
 */
package xi.evrito.jndcrash.anr

interface ANRStoreCallback {
    fun readANRTraceFile(): String?

    /**
     * Keeps the trace for the next run; null clears it.
     */
    fun saveANRTraceFile(stackTrace: String?)
}
