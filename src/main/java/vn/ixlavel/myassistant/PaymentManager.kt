/*
 * Sends top-up purchases through a lazily created PayOSPaymentManager, and opens the checkout only
 * after FirebaseAuthSession reports a signed-in session.
 */
package vn.ixlavel.myassistant

import android.content.Context
import android.widget.Toast
import vn.ixlavel.myassistant.payment.PayOSPaymentManager
import vn.ixlavel.myassistant.payment.PaymentGateway

class PaymentManager {
    /**
     * Held as a Lazy, so the gateway is built on first access.
     */
    private val gatewayLazy = lazy { PayOSPaymentManager() }
    val gateway: PaymentGateway by gatewayLazy

    fun getProvider(): PaymentGateway = gateway

    /** Settings' form of [purchase]: onError gets the error text or "UNAUTHENTICATED". */
    fun startPurchase(context: Context, amount: Int, packageType: String, onSuccess: () -> Any?, onError: (String) -> Any?) =
        purchase(context, amount, packageType, { onSuccess() }, { onError(it) })

    fun purchase(
        context: Context,
        amount: Int,
        packageType: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        val currentGateway = gateway
        // Trimmed, so stray whitespace never reaches the checkout.
        val trimmedType = packageType.trim()
        // This cast holds because gatewayLazy only ever builds a PayOSPaymentManager.
        val manager = currentGateway as PayOSPaymentManager
        Toast.makeText(context, R.string.chat_topup_opening, Toast.LENGTH_SHORT).show()
        // Make sure a signed-in session exists before opening the checkout
        FirebaseAuthSession.ensureSignedIn(context, {
            // Runs only when sign-in succeeds; a sign-in failure goes straight to onError and
            // skips the checkout.
            manager.startCheckout(context, amount, trimmedType, onSuccess, onError)
        }, onError)
    }
}
