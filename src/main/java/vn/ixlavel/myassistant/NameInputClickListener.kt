/*
 * Handles the dialog's confirm click by trimming the typed name. A blank name or a name the
 * AddressRepository already holds gets an error on the field and leaves the dialog open. Otherwise
 * the name is stored with the shared data, passed to onNameSaved, and the dialog and activity are
 * closed.
 */
package vn.ixlavel.myassistant

import android.content.Context
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import vn.ixlavel.myassistant.data.repository.AddressRepository

/**
 * Kiểm tra tên nhập trong hộp thoại, lưu cùng dữ liệu được chia sẻ rồi đóng activity.
 */
class NameInputClickListener(
    private val context: Context,
    private val nameInput: EditText,
    private val dialog: AlertDialog,
    private val sharedData: String,
    private val onNameSaved: CallbackDispatcher,
    private val activity: ShareReceiverActivity
) : View.OnClickListener {
    override fun onClick(v: View) {
        val typed = nameInput.text.toString().trim()
        if (typed.isEmpty()) {
            nameInput.error = activity.getString(R.string.error_message_can_not_empty)
            return
        }
        val repository = AddressRepository.getInstance(context.applicationContext)
        // runBlocking holds the click thread until the repository answers, so the check finishes
        // before anything is inserted.
        val exists = runBlocking { repository.nameExists(typed) }
        if (exists) {
            nameInput.error = activity.getString(R.string.error_message_name_exist)
        } else {
            // The insert finishes before the callback, the dismiss and finish run, so the name is
            // stored when onNameSaved sees it.
            runBlocking { repository.insertNamedAddress(typed, sharedData) }
            onNameSaved(typed)
            dialog.dismiss()
            activity.finish()
        }
    }
}
