/*
 * Starts the app update download from the prompt dialog. Both buttons are disabled and the dialog
 * is dismissed before a toast appears, and downloadUpdate then runs in the activity's
 * lifecycleScope, which is cancelled when the activity is destroyed.
 */
package vn.ixlavel.myassistant

import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class UpdateDownloadClickListener(
    private val rootView: View,
    private val dialog: AlertDialog,
    private val activity: UpdatePromptActivity,
    private val updateId: Long,
    private val downloadUrl: String
) : View.OnClickListener {

    override fun onClick(view: View?) {
        // Disabling both buttons first keeps a second tap from launching another download.
        rootView.findViewById<Button>(R.id.btnUpdateNow).isEnabled = false
        rootView.findViewById<Button>(R.id.btnUpdateLater).isEnabled = false
        dialog.dismiss()
        Toast.makeText(activity, R.string.app_update_downloading, Toast.LENGTH_SHORT).show()
        activity.lifecycleScope.launch {
            downloadUpdate(
                activity = activity,
                id = updateId,
                downloadUrl = downloadUrl,
            )
        }
    }
}
