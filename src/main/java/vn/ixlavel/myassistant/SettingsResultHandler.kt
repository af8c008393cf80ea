package vn.ixlavel.myassistant

import android.content.Intent
import android.util.Log
import android.widget.Toast

/**
 * Callbacks of SettingsActivity. Kind 0 gets a purchase error text, kind 1 the songs of the
 * first-setup music scan, any other kind an Intent to open through mainActivityLauncher.
 */
class SettingsResultHandler(
    private val activity: SettingsActivity,
    private val kind: Int
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                Log.w("SettingsActivity", "Purchase failed: $value")
                Toast.makeText(activity, value as String, Toast.LENGTH_LONG).show()
            }
            1 -> {
                // The scan is over, so Settings may close again.
                activity.musicScanRunning = false
                val songs = value as List<*>
                Toast.makeText(activity, activity.getString(R.string.toast_scan_found, songs.size), Toast.LENGTH_SHORT).show()
            }
            else -> activity.mainActivityLauncher.launch(value as Intent)
        }
    }
}
