package vn.ixlavel.myassistant

import android.content.Intent
import android.util.Log
import android.widget.Toast

/**
 * Callbacks of SettingsActivity. Kind 0 gets a purchase error text (or UNAUTHENTICATED), kind 1 the
 * songs of the first-setup music scan, any other kind an Intent to open through mainActivityLauncher.
 */
class SettingsResultHandler(
    private val activity: SettingsActivity,
    private val kind: Int
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                Log.w("SettingsActivity", "Purchase failed: $value")
                val text = if (value == "UNAUTHENTICATED") activity.getString(R.string.chat_topup_login_required) else value as String
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show()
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
