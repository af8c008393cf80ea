/*
 * Shares one main-looper Handler for posting UI work, such as toasts.
 */
package vn.ixlavel.myassistant

import android.os.Handler
import android.os.Looper

object PaymentSuccessNotifier {
    val handler = Handler(Looper.getMainLooper())
}
