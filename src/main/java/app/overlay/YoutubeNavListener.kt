/*
 * Previous and next buttons for the YouTube overlay: kind 0 steps back and any other kind steps
 * forward, both wrapping around the video list. Each then loads and shows the chosen video and
 * sets the button icon to pause.
 */
package app.overlay

import android.view.View
import android.widget.ImageButton

import vn.ixlavel.myassistant.VideoInfo
import vn.ixlavel.myassistant.overlay.YoutubeOverlayController

class YoutubeNavListener(private val controller: YoutubeOverlayController, private val button: ImageButton, private val kind: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (this.kind) {
            0 -> {
                // An empty list makes the tap do nothing.
                if (!controller.videos.isEmpty()) {
                    // With 3 videos, stepping back from index 0 gives 2, and stepping forward from
                    // 2 wraps to 0.
                    var i = controller.currentIndex - 1
                    if (i < 0) {
                        i = controller.videos.size - 1
                    }
                    // The clamp keeps the index within 0 to size - 1 before the list is read.
                    controller.currentIndex = Math.max(0, Math.min(i, controller.videos.size - 1))
                    val videoInfo = controller.videos.get(controller.currentIndex) as VideoInfo
                    controller.loadVideo(videoInfo)
                    controller.showVideo(videoInfo, controller.overlayViewYoutube)
                    this.button.setImageResource(android.R.drawable.ic_media_pause)
                }
            }
            else -> {
                if (!controller.videos.isEmpty()) {
                    var i = controller.currentIndex + 1
                    if (i >= controller.videos.size) {
                        i = 0
                    }
                    controller.currentIndex = Math.max(0, Math.min(i, controller.videos.size - 1))
                    val videoInfo = controller.videos.get(controller.currentIndex) as VideoInfo
                    controller.loadVideo(videoInfo)
                    controller.showVideo(videoInfo, controller.overlayViewYoutube)
                    this.button.setImageResource(android.R.drawable.ic_media_pause)
                }
            }
        }
    }
}
