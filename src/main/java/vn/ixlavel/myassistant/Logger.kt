/*
 * Sends every message to Logcat and keeps the most recent 100 lines in a memory buffer. When file
 * logging is enabled, it also appends each line to a timestamp-named text file in Downloads,
 * writing on one background thread. Either initialize or log must run first to set appContext and
 * read the CREATE_LOG_FILE_ENABLED preference. Before that, fileLoggingEnabled starts as true: on
 * Android Q and later the queued write is dropped because no context is set, while older versions
 * write through a plain File path that needs no context. One file name is picked per process and
 * reused, and the MediaStore URI is cached in logFileUri.
 */
package vn.ixlavel.myassistant

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

object Logger {
    @SuppressLint("StaticFieldLeak")
    lateinit var appContext: Context

    var fileLoggingEnabled = true

    private const val MAX_RECENT = 100
    // Bộ đệm bộ nhớ luôn được ghi; fileLoggingEnabled chỉ kiểm soát việc ghi ra file.
    private val recentLogs = ArrayDeque<String>(0)

    private var currentLogFileName: String? = null
    private val logLock = Any()
    private var logFileUri: Uri? = null

    private val logExecutor = Executors.newSingleThreadExecutor()

    /**
     * Creates any missing parent folders before appending. A failure is only reported to Logcat
     * and is never passed to the caller.
     */
    fun appendToFile(file: File, text: String) {
        try {
            file.parentFile?.mkdirs()
            file.appendText(text)
            Log.d("Logger", "Appended log via physical file: ${file.absolutePath}")
        } catch (e: Exception) {
            Log.e("Logger", "Không ghi được log qua file vật lý: ${e.message}", e)
        }
    }

    // Tìm file log đã tồn tại trong Downloads theo tên hiển thị
    fun findExistingLogUri(fileName: String): Uri? {
        // Queries the Downloads collection by display name and builds the content URI from the
        // first matching row's _id. It returns null when there is no match or when the query
        // throws.
        val resolver = appContext.contentResolver
        val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val projection = arrayOf("_id", "_display_name")
        return try {
            resolver.query(collection, projection, "_display_name = ?", arrayOf(fileName), null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val uri = ContentUris.withAppendedId(
                        collection,
                        cursor.getLong(cursor.getColumnIndexOrThrow("_id"))
                    )
                    Log.d("Logger", "Found existing log file URI: $uri")
                    uri
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            Log.e("Logger", "Error querying for existing log file: ${e.message}", e)
            null
        }
    }

    fun initialize(context: Context) {
        // Returns early on repeat calls, so the first context is kept and the preference is read
        // only once.
        if (::appContext.isInitialized) return
        appContext = context.applicationContext
        fileLoggingEnabled = AppPreferences(appContext).preferences.getBoolean("CREATE_LOG_FILE_ENABLED", false)
    }

    fun log(context: Context, tag: String, message: String) {
        // Lazily performs the same setup as initialize, so callers that never ran initialize still
        // get file logging configured.
        if (!::appContext.isInitialized) {
            appContext = context.applicationContext
            fileLoggingEnabled = AppPreferences(appContext).preferences.getBoolean("CREATE_LOG_FILE_ENABLED", false)
        }
        logMessage(tag, message)
    }

    @JvmStatic
    fun logMessage(tag: String, message: String) {
        // The file line ends in a newline and the buffered line does not. Each builds its own
        // timestamp, so the two can differ by a second at a boundary.
        val logLine =
            "${
                SimpleDateFormat(
                    "HH:mm:ss",
                    Locale.getDefault()
                ).format(Date())
            } | $tag: $message\n"
        Log.d(tag, message)

        // Locked on the deque itself because logMessage can be called from any thread.
        synchronized(recentLogs) {
            // Drops the oldest entry once 100 are held, so the buffer never grows past MAX_RECENT.
            if (recentLogs.size >= MAX_RECENT) recentLogs.removeFirst()
            recentLogs.addLast(
                "${
                    SimpleDateFormat(
                        "HH:mm:ss",
                        Locale.getDefault()
                    ).format(Date())
                } | $tag: $message"
            )
        }

        // Checked on the caller's thread, after Logcat and the buffer have already been updated.
        if (!fileLoggingEnabled) return
        // A single-thread executor runs the appends in call order without blocking the caller, and
        // logLock additionally serializes access to the file name and URI.
        logExecutor.execute {
            synchronized(logLock) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Leaves the task silently, so that line is never written to the file.
                    if (!::appContext.isInitialized) return@execute
                    val ctx = appContext
                    try {
                        val resolver = ctx.contentResolver
                        // The name is fixed at the first write for the rest of the process, e.g. a
                        // first write at 14:05:09 gives a name ending in _140509.txt.
                        if (currentLogFileName == null) {
                            val dateStr =
                                SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                            currentLogFileName = "MyAssistant_${dateStr}.txt"
                        }
                        // Looks for an existing entry with this name before inserting, so a
                        // matching file is reused instead of a second entry being created.
                        if (logFileUri == null) {
                            logFileUri = findExistingLogUri(currentLogFileName!!)
                        }
                        if (logFileUri == null) {
                            val values = ContentValues().apply {
                                put(MediaStore.Downloads.DISPLAY_NAME, currentLogFileName)
                                put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                                // New entries start as pending, which keeps them hidden from other
                                // apps until IS_PENDING is cleared.
                                put(MediaStore.Downloads.IS_PENDING, 1)
                            }
                            logFileUri = resolver.insert(
                                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                                values
                            )
                        }
                        // Mode "wa" appends to the file rather than truncating it. IS_PENDING is
                        // reset to 0 after every write, so the file becomes visible after the
                        // first line. If no stream is returned, nothing is written, but the debug
                        // message still prints.
                        logFileUri?.let { uri ->
                            resolver.openOutputStream(uri, "wa")?.use { stream ->
                                stream.write(logLine.toByteArray())
                                stream.flush()
                                val completedValues = ContentValues().apply {
                                    put(
                                        MediaStore.Downloads.IS_PENDING,
                                        0
                                    )
                                }
                                resolver.update(uri, completedValues, null, null)
                            }
                            Log.d("Logger", "Appended log via MediaStore.Downloads: $uri")
                        }
                    } catch (e: Exception) {
                        Log.e("Logger", "Không ghi được log qua MediaStore: ${e.message}", e)
                    }
                } else {
                    // Below Android Q, the line goes straight to the public Downloads folder
                    // through appendToFile, without using MediaStore.
                    @Suppress("DEPRECATION")
                    val logDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    if (currentLogFileName == null) {
                        val dateStr =
                            SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
                        currentLogFileName = "MyAssistant_${dateStr}.txt"
                    }
                    appendToFile(File(logDir, currentLogFileName!!), logLine)
                }
            }
        }
    }
}
