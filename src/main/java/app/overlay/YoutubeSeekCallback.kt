/*
 * Receives the player's current time from the web view and opens the video on YouTube from that
 * second.
 */
package app.overlay

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback

import vn.ixlavel.myassistant.overlay.YoutubeOverlayController

class YoutubeSeekCallback(private val controller: YoutubeOverlayController, private val videoId: String) : ValueCallback<String> {

    override fun onReceiveValue(value: String?) {
        val parsed = value!!.toDoubleOrNull()
        // A result that is not a number starts at 0; 83.7 truncates to 83 and becomes &t=83s.
        val seconds = parsed ?: 0.0
        controller.isSeekPending = false
        val i = seconds.toInt()
        val host = controller.host
        val intent = Intent("android.intent.action.VIEW", Uri.parse("https://www.youtube.com/watch?v=" + this.videoId + "&t=" + i + "s"))
        intent.putExtra("force_fullscreen", true)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            host.startActivity(intent)
        } catch (e: Exception) {
            // If the first launch throws, the mobile site link is tried, and a failure there is
            // not caught.
            val mobileIntent = Intent("android.intent.action.VIEW", Uri.parse("https://m.youtube.com/watch?v=" + this.videoId + "&t=" + i + "s"))
            mobileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            host.startActivity(mobileIntent)
        }
    }
}
