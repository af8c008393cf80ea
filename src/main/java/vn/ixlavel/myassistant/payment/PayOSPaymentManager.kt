package vn.ixlavel.myassistant.payment

import android.app.Activity
import android.content.Context
import com.google.firebase.functions.FirebaseFunctions
import payment.OrderCreator

/**
 * PayOS hosted checkout: the createOrder callable answers a checkoutUrl, which opens in the
 * browser. Crediting is the server's; the app learns the outcome through PaymentResultActivity.
 */
class PayOSPaymentManager : PaymentGateway {
    @JvmField
    val functions: FirebaseFunctions = FirebaseFunctions.getInstance()

    /** onSuccess runs once the checkout page is opened; onError gets the error text. */
    fun startCheckout(context: Context, amount: Int, packageType: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        OrderCreator(this, context.applicationContext, amount, packageType, onSuccess, onError).invoke()
    }

    /** No checkout state is kept in the app (the result returns by deep link), so nothing to restore. */
    fun restoreStateIfNeeded(activity: Activity) {
    }

    /** Same as above: the result of an open checkout arrives through PaymentResultActivity. */
    fun onActivityResume(activity: Activity) {
    }
}
