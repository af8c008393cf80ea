package vn.ixlavel.myassistant.audio

import android.content.Context
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import vn.ixlavel.myassistant.R
import vn.ixlavel.myassistant.Speech

/**
 * Starts the loudness scan loop (one at a time) and shows its progress.
 */
object LoudnessScanCoordinator {

    private const val TAG = "LoudnessScanCoordinator"
    private const val DONE_OVERLAY_MS = 4000L

    enum class Phase { IDLE, RUNNING, DONE, SKIPPED, ERROR }

    /** [done] of [total] songs handled in the current pass; [success] measured without error. */
    data class ScanProgress(
        val phase: Phase,
        val done: Int = 0,
        val total: Int = 0,
        val success: Int = 0,
    )

    val _progress = MutableStateFlow(ScanProgress(Phase.IDLE))

    /** The same flow as [_progress]. */
    val progress: MutableStateFlow<ScanProgress>
        get() = _progress

    /** The running scan; the scan loop clears it when it ends. */
    @Volatile
    var scanJob: Job? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var overlayView: View? = null
    private var overlayJob: Job? = null

    /** Silent scan. A running scan is kept unless [force], which restarts it. */
    fun scheduleScan(context: Context, source: String, force: Boolean) {
        start(context, source, showOverlay = false, force = force)
    }

    /** Scan after the library changed; [showOverlay] shows progress and speaks. */
    fun requestScan(context: Context, source: String, showOverlay: Boolean) {
        start(context, source, showOverlay = showOverlay, force = false)
    }

    @Synchronized
    private fun start(context: Context, source: String, showOverlay: Boolean, force: Boolean) {
        val running = scanJob
        if (running != null && running.isActive && !force) {
            // The running loop recounts unscanned songs before each pass, so new songs are included.
            Log.i(TAG, "scan already running — skip (source=$source)")
            return
        }
        val appContext = context.applicationContext
        scanJob = scope.launch {
            running?.cancelAndJoin()
            scanJob = coroutineContext[Job]
            Log.i(TAG, "scan start source=$source showOverlay=$showOverlay")
            this.runScanLoop(appContext, showOverlay, source)
        }
    }

    /** Shows the progress overlay, keeps the screen on while it is up, and speaks the start. */
    fun showStartAndStayAlive(context: Context) {
        val appContext = context.applicationContext
        mainHandler.post { showOverlay(appContext) }
        speak(appContext, appContext.getString(R.string.loudness_scan_speech))
    }

    /** Shows and speaks the result, then removes the overlay. */
    fun showDone(context: Context, summary: LoudnessScanner.ScanSummary) {
        val appContext = context.applicationContext
        Log.i(TAG, "done: $summary")
        mainHandler.post {
            overlayView?.findViewById<TextView>(R.id.tvLoudnessScanMessage)?.text =
                appContext.getString(R.string.loudness_scan_done, summary.success, summary.total)
            mainHandler.postDelayed({ removeOverlay(appContext) }, DONE_OVERLAY_MS)
        }
        speak(appContext, appContext.getString(R.string.loudness_scan_done_speech, summary.success, summary.total))
    }

    private fun showOverlay(context: Context) {
        if (overlayView != null || !Settings.canDrawOverlays(context)) return
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_loudness_scan_progress, null)
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.CENTER
        try {
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(view, params)
        } catch (e: Exception) {
            Log.w(TAG, "cannot show overlay: ${e.message}")
            return
        }
        overlayView = view
        view.findViewById<TextView>(R.id.tvLoudnessScanMessage).text =
            context.getString(R.string.loudness_scan_progress_message)
        overlayJob = CoroutineScope(Dispatchers.Main).launch {
            _progress.collect { bindProgress(context, view, it) }
        }
    }

    private fun bindProgress(context: Context, view: View, state: ScanProgress) {
        if (state.phase != Phase.RUNNING) return
        val bar = view.findViewById<ProgressBar>(R.id.progressLoudnessScan)
        bar.max = state.total.coerceAtLeast(1)
        bar.progress = state.done
        view.findViewById<TextView>(R.id.tvLoudnessScanCount).text =
            context.getString(R.string.loudness_scan_progress_count, state.done, state.total)
    }

    private fun removeOverlay(context: Context) {
        overlayJob?.cancel()
        overlayJob = null
        val view = overlayView ?: return
        overlayView = null
        try {
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(view)
        } catch (e: Exception) {
            Log.w(TAG, "cannot remove overlay: ${e.message}")
        }
    }

    private fun speak(context: Context, text: String) {
        mainHandler.post { Speech.getInstance(context).speak(text) }
    }
}
