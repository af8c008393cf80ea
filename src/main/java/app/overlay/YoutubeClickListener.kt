/*
 * Click handling for the YouTube overlay: kind 0 closes the overlay window, kind 1 does nothing,
 * and any other kind opens the current video on YouTube at its playback position and closes the
 * overlay.
 */
package app.overlay

import android.view.View
import android.widget.ImageButton

import vn.ixlavel.myassistant.OverlayService
import vn.ixlavel.myassistant.VideoInfo
import vn.ixlavel.myassistant.overlay.YoutubeOverlayController

class YoutubeClickListener(private val controller: YoutubeOverlayController, private val kind: Int) : View.OnClickListener {

    /**
     * Builds a kind 1 listener, the one with no action.
     */
    constructor(controller: YoutubeOverlayController, button: ImageButton) : this(controller, 1)

    override fun onClick(view: View) {
        when (this.kind) {
            0 -> {
                val windowManager = (controller.host as OverlayService).getWindowManager()
                windowManager.removeView(controller.overlayViewYoutube)
                controller.isOverlayShown = false
                controller.isSeekPending = false
                return
            }
            1 -> {
                // This button has no action
                return
            }
            else -> {
                if (!controller.videos.isEmpty()) {
                    val videoId = (controller.videos.get(controller.currentIndex) as VideoInfo).videoId
                    // The callback runs only after the script returns, so the overlay is already
                    // removed before the video opens; an empty list leaves the overlay open.
                    controller.webView.evaluateJavascript("player.getCurrentTime();", YoutubeSeekCallback(controller, videoId))
                    val windowManager = (controller.host as OverlayService).getWindowManager()
                    windowManager.removeView(controller.overlayViewYoutube)
                    controller.isOverlayShown = false
                    controller.isSeekPending = false
                }
                return
            }
        }
    }
}
