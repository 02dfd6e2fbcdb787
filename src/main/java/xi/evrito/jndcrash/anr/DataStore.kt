/*
 * Maps the ANR trace store onto anr_trace.txt in filesDir. A missing file reads as null, and
 * saving null deletes the file, so the next read gives null again.
 */
package xi.evrito.jndcrash.anr

import android.content.Context
import java.io.File

/**
 * Keeps the last ANR trace in one file under the app's files dir.
 */
class DataStore(context: Context) : ANRStoreCallback {
    private val traceFile = File(context.filesDir, "anr_trace.txt")

    override fun readANRTraceFile(): String? =
        if (traceFile.exists()) traceFile.readText() else null

    override fun saveANRTraceFile(stackTrace: String?) {
        if (stackTrace == null)
            traceFile.delete()
        else
            traceFile.writeText(stackTrace)
    }
}
