/*
 * Handles clicks for two dialogs, picked by kind, with the three constructor arguments meaning
 * different things per kind. Kind 0 shares a referral message built from a referral code and a
 * panel URL held in Ref.ObjectRef boxes. Any other kind closes a dialog and signs the chosen
 * Google account into Firebase. That sign-in uses an id token cached on SettingsActivity. Its
 * result reaches LoginResultHandler kind 1 through MultiCallbackListener.onComplete.
 */
package vn.ixlavel.myassistant

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

class DialogClickListener(
    panelUrlOrDialog: Any,
    referralCodeOrActivity: Any,
    activityOrAccount: Any,
    private val kind: Int
) : View.OnClickListener {
    private val panelUrlOrDialog = panelUrlOrDialog
    private val referralCodeOrActivity = referralCodeOrActivity
    private val activityOrAccount = activityOrAccount
    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                // The boxes are read at click time, not construction, so values stored into them
                // after the listener was created are still seen.
                val panelUrl = (panelUrlOrDialog as Ref.ObjectRef<*>).element as String?
                val referralCode = (referralCodeOrActivity as Ref.ObjectRef<*>).element as String?
                val activity = activityOrAccount as AppCompatActivity
                // While either value is still null or blank, the click only reports that the code
                // is loading, and nothing is shared.
                if (panelUrl.isNullOrBlank() || referralCode.isNullOrBlank()) {
                    Toast.makeText(activity, R.string.referral_code_loading, Toast.LENGTH_SHORT).show()
                } else {
                    val shareText = activity.getString(R.string.referral_share_text, referralCode, panelUrl)
                    val sendIntent = Intent(Intent.ACTION_SEND).apply { this.setType("text/plain"); this.putExtra(Intent.EXTRA_TEXT, shareText) }
                    // The send intent is wrapped in a chooser so the user picks the target app.
                    activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.referral_share)))
                }
            }
            else -> {
                val dialog = panelUrlOrDialog as AlertDialog
                // The dialog is dismissed first, so it closes even when the steps below return
                // early or fail.
                dialog.dismiss()
                val signInSettingsActivity = referralCodeOrActivity as SettingsActivity
                val gsaData = activityOrAccount as GoogleSignInAccount
                // An account without an email stops here, after the dismiss, and leaves the cached
                // token untouched.
                val email = gsaData.email ?: return
                val cachedTokenId = signInSettingsActivity.idToken
                // The cached token is cleared before it is checked, so each token is used by at
                // most one sign-in attempt, and it is gone even when the missing-token toast is
                // shown.
                signInSettingsActivity.idToken = null
                // The login time uses the device's default locale and time zone.
                val loginTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
                val signInTask = AsyncActionTask(signInSettingsActivity, email, loginTime, gsaData)
                if (!cachedTokenId.isNullOrBlank()) {
                    val resultHandler = LoginResultHandler(signInTask, signInSettingsActivity, 1)
                    val credential = GoogleAuthProvider.getCredential(cachedTokenId, null)
                    val firebaseAuth = FirebaseAuth.getInstance()
                    firebaseAuth.signInWithCredential(credential)
                        .addOnCompleteListener(signInSettingsActivity, MultiCallbackListener(resultHandler, 16))
                } else Toast.makeText(signInSettingsActivity, signInSettingsActivity.getString(R.string.toast_missing_login_token), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
