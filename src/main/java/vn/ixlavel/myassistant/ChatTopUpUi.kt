package vn.ixlavel.myassistant

import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.jvm.internal.Ref

/**
 * The chat top-up dialog (dialog_chat_topup): one button per chat package. Without a
 * WindowManager it is an AlertDialog on the given activity; with one (from the overlay service)
 * it is an overlay window.
 */
object ChatTopUpUi {
    @JvmStatic
    fun showTopUpDialog(context: Context, paymentManager: PaymentManager, windowManager: WindowManager?) {
        val inflaterContext = if (windowManager == null) context else ContextThemeWrapper(context, R.style.Theme_MyAssistant)
        val view = LayoutInflater.from(inflaterContext).inflate(R.layout.dialog_chat_topup, null)
        val dialogRef = Ref.ObjectRef<AlertDialog?>()
        // Closes whichever form is shown.
        var close: () -> Any? = { DeferredAction(dialogRef, 1).invoke() }
        if (windowManager != null) close = PairDeferredAction(1, windowManager, view)
        // Variants 0..3 are the packages from smallest to largest (ChatTopUpClickListener).
        view.findViewById<View>(R.id.btnPackageSmall).setOnClickListener(ChatTopUpClickListener(context, paymentManager, close, 0))
        view.findViewById<View>(R.id.btnPackageStandard).setOnClickListener(ChatTopUpClickListener(context, paymentManager, close, 1))
        view.findViewById<View>(R.id.btnPackageLongHaul).setOnClickListener(ChatTopUpClickListener(context, paymentManager, close, 2))
        view.findViewById<View>(R.id.btnPackageExperience).setOnClickListener(ChatTopUpClickListener(context, paymentManager, close, 3))
        view.findViewById<View>(R.id.btnTopUpClose).setOnClickListener(ActionClickListener(close, 1))
        if (windowManager == null) {
            val dialog = MaterialAlertDialogBuilder(context, R.style.MyAlertDialogTheme).setView(view).create()
            dialogRef.element = dialog
            dialog.show()
        } else {
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                PixelFormat.TRANSLUCENT
            )
            params.gravity = Gravity.CENTER
            params.dimAmount = 0.5f
            windowManager.addView(view, params)
        }
    }

    /**
     * Starts the PayOS checkout for one package. The dialog closes (onComplete) once the checkout
     * page is opened; errors are shown, and UNAUTHENTICATED opens Settings to sign in.
     */
    @JvmStatic
    fun startChatPurchase(context: Context, paymentManager: PaymentManager, onComplete: Function0<*>?, amount: Int, packageType: String) {
        paymentManager.purchase(context, amount, packageType, { onComplete?.invoke() }, { ChatResultHandler(context, 1).invoke(it) })
    }
}
