/*
 * Handles the return from a payment checkout by reading the result from the incoming URI,
 * announcing it by toast and speech, and closing. On success it also clears the cached chat quota
 * and sends quota-changed and payment-success broadcasts that only reach this app's package.
 */
package vn.ixlavel.myassistant

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class PaymentResultActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data: Uri? = intent?.data
        var status = "unknown"
        if (data != null) {
            // Only "success" or "cancel" are accepted, after trimming and lowercasing; for example
            // " Success " becomes "success", while "paid" leaves the status at "unknown".
            data.getQueryParameter("status")?.trim()?.lowercase()?.let {
                if (it == "success" || it == "cancel") {
                    status = it
                }
            }
            if (status == "unknown") {
                // This is the fallback when the query gave nothing usable; "success" is checked
                // before "cancel", so "/pay/success" yields "success".
                val path = data.path?.lowercase() ?: ""
                when {
                    path.contains("success") -> status = "success"
                    path.contains("cancel") -> status = "cancel"
                }
            }
        }
        // The first of three parameter names that is present wins, and the code is used only in
        // the log line.
        val orderCode = data?.getQueryParameter("orderCode")
            ?: data?.getQueryParameter("orderId")
            ?: data?.getQueryParameter("code")
        Log.d(
            "PaymentResultActivity",
            "Payment result status=$status orderCode=$orderCode uri=$data"
        )
        val message = when (status) {
            "success" -> getString(R.string.payos_payment_success)
            "cancel" -> getString(R.string.payos_payment_cancelled)
            else -> getString(R.string.payos_payment_unknown)
        }
        if (status == "success") {
            val successMessage = getString(R.string.payos_payment_success)
            val speechMessage = getString(R.string.payos_payment_success_speech)
            val appCtx = applicationContext
            // Posted with the application context on the shared main handler, since this activity
            // finishes right away.
            PaymentSuccessNotifier.handler.post {
                Toast.makeText(appCtx, successMessage, Toast.LENGTH_LONG).show()
            }
            Speech.getInstance(appCtx).speak(speechMessage, true, true)
            // Drop the cached quota.
            ChatQuotaHelper.cachedQuota = null
            // Both broadcasts call setPackage, so other apps never receive them.
            appCtx.sendBroadcast(
                Intent("vn.ixlavel.myassistant.action.CHAT_QUOTA_CHANGED").setPackage(appCtx.packageName)
            )
            appCtx.sendBroadcast(
                Intent("vn.ixlavel.myassistant.action.PAYMENT_SUCCESS")
                    .putExtra("extra_payment_message", successMessage)
                    .setPackage(appCtx.packageName)
            )
        } else {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            Speech.getInstance(applicationContext).speak(message, true)
        }
        finish()
    }
}
