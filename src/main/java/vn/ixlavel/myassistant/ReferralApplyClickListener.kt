/*
 * Validates the referral code typed into a dialog and starts applying it. The button is disabled
 * and ReferralApplyCallback and LoginResultHandler kind 0 are set up to receive the outcome. The
 * trimmed code is handed to an AsyncActionTask run through FirebaseAuthSession.ensureSignedIn.
 */
package vn.ixlavel.myassistant

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class ReferralApplyClickListener(
    private val codeField: EditText,
    private val activity: AppCompatActivity,
    private val applyButton: Button,
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View?) {
        val code = codeField.text?.toString().orEmpty()
        // A blank field only shows a toast; the button stays enabled and nothing else happens.
        if (code.isBlank()) {
            Toast.makeText(activity, R.string.referral_code_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // Disabling the button before any async work keeps repeated clicks from starting a second
        // apply. Both callbacks receive the button.
        applyButton.setEnabled(false)
        Toast.makeText(activity, R.string.referral_applying, Toast.LENGTH_SHORT).show()
        val referralManager = ReferralManager()
        val onSuccess = ReferralApplyCallback(applyButton, activity, dialog)
        val onError = LoginResultHandler(applyButton, activity, 0)
        val trimmedCode = code.trim()
        if (trimmedCode.length == 0) {
            val message = activity.getString(R.string.referral_code_empty)
            onError.invoke(message)
            return
        }
        // The task gets the manager, the trimmed code and both callbacks; onError is also passed
        // directly to ensureSignedIn.
        FirebaseAuthSession.ensureSignedIn(activity, AsyncActionTask(referralManager, trimmedCode, onSuccess, onError, 1), onError)
    }
}
