/*
 * Wires the positive button once the dialog is shown, because AlertDialog.getButton returns null
 * before the dialog is created. Setting the button's listener directly replaces the default
 * handler, so a tap runs NameInputClickListener and the dialog is not dismissed automatically.
 */
package vn.ixlavel.myassistant;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public final class DialogShowListener implements DialogInterface.OnShowListener {

    public final AlertDialog dialog;
    public final EditText input;
    public final ShareReceiverActivity activity;
    public final Context context;
    public final CallbackDispatcher callback;
    public final String referralCode;

    public DialogShowListener(
            Context context, EditText input, AlertDialog dialog,
            String referralCode, CallbackDispatcher callback, ShareReceiverActivity activity) {
        this.dialog = dialog;
        this.input = input;
        this.activity = activity;
        this.context = context;
        this.callback = callback;
        this.referralCode = referralCode;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // NameInputClickListener receives the same context, input field, dialog, referral code,
        // callback and activity this listener was built with.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new NameInputClickListener(
                        context, input, dialog, referralCode, callback, activity
                )
        );
    }
}
