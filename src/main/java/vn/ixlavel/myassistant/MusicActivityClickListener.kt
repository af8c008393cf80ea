/*
 * Maps each player screen button, identified by a fixed action number, to what it does. Shuffle,
 * repeat, previous and next become intents to OverlayService, started as a foreground service.
 * Play/pause, grouping filters and overlay switching call straight into MusicActivity. The
 * remaining actions close the screen, start a music rescan or open settings.
 */
package vn.ixlavel.myassistant

import android.content.Intent
import android.provider.Settings
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat

class MusicActivityClickListener(
    private val activity: MusicActivity,
    private val action: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                val musicActivity = activity
                val actionIntent = Intent(musicActivity, OverlayService::class.java)
                actionIntent.setAction("PLAYER_TOGGLE_SHUFFLE")
                // startForegroundService is used so the service can be started even when it is not
                // yet running; OverlayService reacts to the action string.
                ContextCompat.startForegroundService(musicActivity, actionIntent)
            }

            1 -> {
                val musicActivity = activity
                val actionIntent = Intent(musicActivity, OverlayService::class.java)
                actionIntent.setAction("PLAYER_TOGGLE_REPEAT")
                ContextCompat.startForegroundService(musicActivity, actionIntent)
            }

            2 -> {
                val musicActivity = activity
                val actionIntent = Intent(musicActivity, OverlayService::class.java)
                actionIntent.setAction("PLAYER_PLAY_PREV")
                ContextCompat.startForegroundService(musicActivity, actionIntent)
            }

            3 -> {
                // Play/pause goes through the activity rather than an intent, unlike the other
                // transport buttons.
                activity.togglePlayback()
            }

            4 -> {
                val musicActivity = activity
                val actionIntent = Intent(musicActivity, OverlayService::class.java)
                actionIntent.setAction("PLAYER_PLAY_NEXT")
                ContextCompat.startForegroundService(musicActivity, actionIntent)
            }

            5 -> {
                // Actions 5, 8 and 9 regroup the song list by artist, album or folder through the
                // same setFilter call.
                activity.setFilter("Artist")
            }

            6 -> {
                activity.switchOverlayLayout("LISTENING", "Activity")
            }

            7 -> {
                val musicActivity = activity
                // The overlay is switched to its MIC layout only when overlay permission is
                // granted and the OVERLAY_ENABLED preference is true, which is the default when
                // unset.
                if (Settings.canDrawOverlays(musicActivity)) {
                    if (musicActivity.localDB.preferences.getBoolean("OVERLAY_ENABLED", true)) {
                        musicActivity.switchOverlayLayout("MIC", "")
                        val canDrawOverlays = Settings.canDrawOverlays(musicActivity)
                        Log.d("ActivityLifecycle", "btnClose. " + canDrawOverlays + ", " + musicActivity.localDB.preferences.getBoolean("OVERLAY_ENABLED", true))
                    }
                }
                AppVersionHelper.handleClose(musicActivity)
                // The flag is set before finish so the activity can tell this deliberate close
                // apart from other ways of finishing.
                musicActivity.isClosing = true
                musicActivity.finish()
            }

            8 -> {
                activity.setFilter("Album")
            }

            9 -> {
                activity.setFilter("Folder")
            }

            10 -> {
                // isScanning stays true until MusicScanCallback clears it when the scan delivers
                // its song list.
                activity.isScanning = true
                // false means the current grouping is reapplied once the scan completes.
                activity.musicCollector.scanMusicFiles(MusicScanCallback(activity, false))
            }

            else -> {
                // Any action number above 10, or otherwise unlisted, opens settings.
                activity.startActivity(Intent(activity, SettingsActivity::class.java))
            }
        }
    }
}
