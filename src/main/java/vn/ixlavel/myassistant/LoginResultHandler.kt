/*
 * Turns a login result into UI feedback, and mode decides what value and target mean. Mode 0
 * receives an error-code string and re-enables the target button. Any other mode receives a
 * success flag and either runs the target as a callback or shows a failure toast.
 */
package vn.ixlavel.myassistant

import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class LoginResultHandler(
    private val target: Any?,
    private val activity: AppCompatActivity,
    private val mode: Int
) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        when (mode) {
            0 -> {
                val errorCode = value as String
                (target as Button).isEnabled = true
                // UNAUTHENTICATED gets a localized message; any other code is shown as its raw
                // text.
                if (errorCode == "UNAUTHENTICATED") {
                    Toast.makeText(
                        activity,
                        R.string.referral_login_required,
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    Toast.makeText(activity, errorCode, Toast.LENGTH_LONG).show()
                }
            }

            else -> {
                val success = value as Boolean
                if (success) {
                    @Suppress("UNCHECKED_CAST")
                    (target as () -> Unit)()
                } else {
                    // The failure path needs the activity to be a SettingsActivity; any other
                    // activity throws ClassCastException here.
                    val settingsActivity = activity as SettingsActivity
                    Toast.makeText(
                        settingsActivity,
                        settingsActivity.getString(R.string.toast_firebase_login_failed),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
}
