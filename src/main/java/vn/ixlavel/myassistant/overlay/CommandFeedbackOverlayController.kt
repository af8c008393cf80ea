package vn.ixlavel.myassistant.overlay

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import app.overlay.CommandFeedbackPresenter
import app.overlay.FeedbackOverlayDismiss

/**
 * Banner at the top of the screen that shows what the assistant heard or answers, slides in
 * and slides away after a while (CommandFeedbackPresenter builds and reuses the window).
 */
class CommandFeedbackOverlayController(
    @JvmField val context: Context,
    @JvmField val windowManager: WindowManager,
) {
    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField var pendingTask: FeedbackOverlayDismiss? = null
    @JvmField var overlayView: View? = null
    /** The slide-out has begun; a new message clears it. */
    @JvmField var hidden = false

    fun showMessage(text: String, durationMs: Long) {
        handler.post(CommandFeedbackPresenter(this, text, durationMs, 0))
    }

    /** Puts the banner just above the top edge, invisible, ready to slide in. */
    fun placeAboveScreen(view: View) {
        val minHeight = 120 * context.resources.displayMetrics.density
        view.translationY = -maxOf(view.height.toFloat(), minHeight)
        view.alpha = 0f
    }

    fun reveal(view: View) {
        hidden = false
        view.animate().cancel()
        view.animate()
            .translationY(0f)
            .alpha(1f)
            .setDuration(REVEAL_MS)
            .setInterpolator(DecelerateInterpolator(1.8f))
            .start()
    }

    /** Removes the banner at once. */
    fun dismiss() {
        pendingTask?.let { handler.removeCallbacks(it) }
        pendingTask = null
        overlayView?.let { view ->
            try {
                if (view.parent != null) windowManager.removeView(view)
            } catch (_: Exception) {
            }
        }
        overlayView = null
    }

    private companion object {
        const val REVEAL_MS = 360L
    }
}
