package payment

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.functions.FirebaseFunctionsException
import vn.ixlavel.myassistant.R
import vn.ixlavel.myassistant.payment.PayOSPaymentManager

/**
 * Failure listener of the createOrder call: hands the error text to onError. A missing sign-in
 * is passed on as "UNAUTHENTICATED", the code the top-up error handler looks for.
 */
class CreateOrderFailureListener(
    val manager: PayOSPaymentManager,
    val onError: (String) -> Unit,
    val context: Context,
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.e("PayOSPaymentManager", "createOrder failed", e)
        if (e is FirebaseFunctionsException && e.code == FirebaseFunctionsException.Code.UNAUTHENTICATED) {
            onError("UNAUTHENTICATED")
        } else {
            onError(context.getString(R.string.chat_topup_failed, e.message ?: "Unknown"))
        }
    }
}
