/*
 * Starts the native crash handler when the app process starts, using a content provider's onCreate
 * as the entry point. It builds the report path in the app's files directory and reads the
 * unwinder choice from shared preferences. It then posts NDCrash.initializeInProcess to a looper
 * thread, so the call runs after onCreate returns. The provider's data methods are stubs that
 * return null or 0.
 */
package xi.evrito.jndcrash

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import xi.evrito.jndcrash.ndc.NDCrash
import xi.evrito.jndcrash.ndc.NDCrashError
import xi.evrito.jndcrash.ndc.NDCrashUnwinder

class CrashProvider : ContentProvider() {
    val TAG = "NDC_PROVIDER"
    private var reportPath: String = ""
    override fun onCreate(): Boolean {
        val ctx = context?.applicationContext
        if (ctx != null) {
            Log.e(TAG, "Crash provider started: $reportPath")
            reportPath = ctx.filesDir.absolutePath + "/crash.txt"
            val logger = DebugLog(ctx, TAG)
            val prefs = ctx.getSharedPreferences("NDC_PREFS", Context.MODE_PRIVATE)
            // The stored int is used as an index into NDCrashUnwinder.values(), so it must be a
            // valid ordinal; with no stored value, 1 selects the second constant.
            val selectedUnwinder =
                prefs.getInt("unwinder_for_next_launch", 1)
            val unwinder = NDCrashUnwinder.values()[selectedUnwinder]
            logger.e("Previous crash file source start mainApplication: $reportPath")
            logger.e("Thread name mainApplication: ${Thread.currentThread().name}")
            // Initialize the in-process signal handler on the current (or main) looper thread.
            Handler(Looper.myLooper() ?: Looper.getMainLooper()).post {
                val pcr =
                    NDCrash.initializeInProcess(reportPath, unwinder)
                logger.e("In-process signal handler is initialized with result: $pcr unwinder: $unwinder")
                logger.e("Thread name start: ${Thread.currentThread().name}")
                // A failure is only logged, because onCreate has already returned true by the time
                // this runs.
                if (pcr != NDCrashError.ok)
                    logger.e("Couldn't initialize NDCrash with unwinder $unwinder in in-process mode, error: $pcr")
            }
        } else {
            Log.e(TAG, "Crash provider failed: $reportPath")
        }

        // Returns true even when no context was available and nothing was started.
        return true
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor? = null

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<String>?
    ) = 0
}
