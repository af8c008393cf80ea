package purchase

import android.util.Log

/** Success callback of a purchase started from Settings: the checkout page has been opened. */
class PurchaseCallback(private val kind: Int) : () -> Unit {
    override fun invoke() {
        Log.i("PaymentManager", "Checkout opened (kind $kind)")
    }
}
