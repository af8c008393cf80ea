/*
 * Forwards to SettingsActivity and closes itself at once. CLEAR_TOP with SINGLE_TOP reuses a
 * SettingsActivity already on the task's stack, removing the activities above it, instead of
 * adding a second copy.
 */
package vn.ixlavel.myassistant

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Chuyển sang màn Settings/Cài đặt rồi đóng activity này.
 */
class AssistantSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        val intent = Intent(this, SettingsActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        startActivity(intent)
        finish()
    }
}
