package vn.ixlavel.myassistant

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Default uncaught-exception handler: writes the crash to crash_android_<time>.log in the crash
 * directory, then hands the crash on to the handler that was installed before it.
 */
@SuppressLint("StaticFieldLeak")
object CrashHandler : Thread.UncaughtExceptionHandler {
    lateinit var appContext: Context
    var defaultHandler: Thread.UncaughtExceptionHandler? = null

    /** Crash logs live in the app's own files, so no permission is needed to write them. */
    fun getCrashDirectory(context: Context): File = File(context.filesDir, "crash_logs")

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        if (::appContext.isInitialized) {
            logError(appContext, "Crash", "Uncaught exception in thread ${thread.name}", throwable)
        }
        defaultHandler?.uncaughtException(thread, throwable)
    }

    /** Writes one crash log file; a failure to write is only logged. */
    fun logError(context: Context, tag: String, message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
        try {
            val dir = getCrashDirectory(context)
            dir.mkdirs()
            val time = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            File(dir, "crash_android_$time.log").writeText(
                "$tag: $message\n${Log.getStackTraceString(throwable)}"
            )
        } catch (e: Exception) {
            Log.e("CrashHandler", "Không ghi được crash log: ${e.message}", e)
        }
    }
}
