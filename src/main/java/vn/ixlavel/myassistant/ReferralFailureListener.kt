/*
 * Shows the referral-code load failure text on the given TextView when a referral task fails. Kind
 * only decides whether a warning is logged and with which message; kind 1 logs nothing.
 */
package vn.ixlavel.myassistant

import android.util.Log
import android.widget.TextView
import com.google.android.gms.tasks.OnFailureListener

class ReferralFailureListener(private val target: TextView, private val kind: Int) : OnFailureListener {
    override fun onFailure(e: Exception) {
        when (kind) {
            0 -> {
                Log.w("ReferralUi", "initializeUser for referral failed", e)
                target.setText(R.string.referral_code_load_failed)
            }
            1 -> {
                target.setText(R.string.referral_code_load_failed)
            }
            else -> {
                Log.w("ReferralUi", "load referralCode failed", e)
                target.setText(R.string.referral_code_load_failed)
            }
        }
    }
}
