package vn.ixlavel.myassistant

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Offers a newer version (dialog_app_update): "now" downloads and installs it, "later" closes.
 * Started by AppUpdateManager.showUpdate.
 */
class UpdatePromptActivity : AppCompatActivity() {

    /** Opens the "install unknown apps" screen; coming back retries the install. */
    val installPermissionLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { MultiCallbackListener(this, 17).onActivityResult(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val versionCode = intent.getLongExtra(EXTRA_VERSION_CODE, 0L)
        val apkUrl = intent.getStringExtra(EXTRA_APK_URL).orEmpty()

        val dialogView = layoutInflater.inflate(R.layout.dialog_app_update, null)
        intent.getStringExtra(EXTRA_MESSAGE)?.let { dialogView.findViewById<TextView>(R.id.tvUpdateMessage)?.text = it }
        val dialog = MaterialAlertDialogBuilder(this, R.style.MyAlertDialogTheme)
            .setView(dialogView)
            .setCancelable(false)
            .create()
        dialogView.findViewById<Button>(R.id.btnUpdateNow)
            .setOnClickListener(UpdateDownloadClickListener(dialogView, dialog, this, versionCode, apkUrl))
        dialogView.findViewById<Button>(R.id.btnUpdateLater)
            .setOnClickListener(PairClickListener(1, dialog, this))
        dialog.show()
    }

    companion object {
        const val NONE = 0
        const val EXTRA_VERSION_CODE = "extra_update_version_code"
        const val EXTRA_MESSAGE = "extra_update_message"
        const val EXTRA_APK_URL = "extra_update_apk_url"
    }
}
