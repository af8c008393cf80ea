/*
 * Handles a tap on one chat top-up option by passing the context, payment manager and completion
 * callback to ChatTopUpUi.startChatPurchase. It adds an amount and a product id chosen by the
 * variant given at construction.
 */
package vn.ixlavel.myassistant;

import android.content.Context;
import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ChatTopUpClickListener implements View.OnClickListener {
    public final int variant;
    public final Context context;
    public final PaymentManager paymentManager;
    /**
     * Handed unchanged to startChatPurchase; when or whether it runs is decided there.
     */
    public final Function0 onComplete;

    public ChatTopUpClickListener(Context context, PaymentManager paymentManager, Function0 function0, int variant) {
        this.variant = variant;
        this.context = context;
        this.paymentManager = paymentManager;
        this.onComplete = function0;
    }

    @Override
    public final void onClick(View it) {
        // Each variant buys a different chat package: price and product id
        switch (this.variant) {
            case 0:
                ChatTopUpUi.startChatPurchase(this.context, this.paymentManager, this.onComplete, 20000, "ADD_350_CHATS");
                return;
            case 1:
                ChatTopUpUi.startChatPurchase(this.context, this.paymentManager, this.onComplete, 50000, "ADD_1000_CHATS");
                return;
            case 2:
                ChatTopUpUi.startChatPurchase(this.context, this.paymentManager, this.onComplete, 100000, "ADD_2500_CHATS");
                return;
            // Any variant other than 0, 1 or 2 falls here, so variant 3 and variant 9 both start
            // the 200000 / ADD_6000_CHATS purchase.
            default:
                ChatTopUpUi.startChatPurchase(this.context, this.paymentManager, this.onComplete, 200000, "ADD_6000_CHATS");
                return;
        }
    }
}
