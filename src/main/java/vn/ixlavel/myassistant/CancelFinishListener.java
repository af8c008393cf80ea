/*
 * Dialog cancel listener that finishes the held ShareReceiverActivity, so cancelling the dialog
 * with back or an outside tap also closes the screen behind it.
 */
package vn.ixlavel.myassistant;

import android.content.DialogInterface;

public final class CancelFinishListener implements DialogInterface.OnCancelListener {

    public final ShareReceiverActivity activity;

    public CancelFinishListener(ShareReceiverActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        activity.finish();
    }
}
