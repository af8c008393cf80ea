/*
 * Dialog button handler: kind 0 closes the dialog, clears idToken, signs out of Firebase and
 * Google, then runs SettingsResultCallback kind 3; other kinds set setupInProgress and finish the
 * activity.
 */
package vn.ixlavel.myassistant

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.FirebaseAuth

class SignOutClickListener(val dialog: AlertDialog, val activity: SettingsActivity, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when(kind){
            0 -> {
                dialog.dismiss()
                activity.idToken = null
                FirebaseAuth.getInstance().signOut()
                activity.googleSignInClient.signOut().addOnCompleteListener(activity, SettingsResultCallback(activity, 3))
            }
            else -> {
                dialog.dismiss()
                activity.setupInProgress = true
                activity.finish()
            }
        }
    }
}
