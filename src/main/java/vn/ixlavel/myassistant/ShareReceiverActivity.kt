/*
 * Handles text shared into the app. A non-blank ACTION_SEND text goes to a BackgroundTask on a new
 * thread, with a PlaceParseCallback bound to this activity. A missing intent, any other action, or
 * null or blank text instead posts StartupTask with 7 to the UI thread.
 */
package vn.ixlavel.myassistant

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity

class ShareReceiverActivity: AppCompatActivity() {

    companion object {
        const val DEFAULT_INDEX: Int = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_share_receiver)

        // Inside apply, action and getStringExtra refer to the intent, so the activity must be
        // named through this@ShareReceiverActivity.
        intent?.apply {
            if (action == Intent.ACTION_SEND) {
                val shareUrl = getStringExtra(Intent.EXTRA_TEXT)
                Log.d("MapsParser", "sharedText: $shareUrl")

                if (shareUrl != null && shareUrl.isNotBlank()) {
                    Thread(BackgroundTask(shareUrl, this@ShareReceiverActivity, PlaceParseCallback(this@ShareReceiverActivity))).start()
                } else runOnUiThread(StartupTask(this@ShareReceiverActivity, 7))
            } else runOnUiThread(StartupTask(this@ShareReceiverActivity, 7))
        } ?: runOnUiThread(StartupTask(this@ShareReceiverActivity, 7))
    }
}
