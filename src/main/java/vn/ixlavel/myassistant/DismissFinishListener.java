/*
 * Closes ShareReceiverActivity when a dialog button is pressed. Variants 0 and 1 dismiss the
 * dialog before finishing the activity, while any other variant only finishes it; which button was
 * pressed is ignored.
 */
package vn.ixlavel.myassistant;

import android.content.DialogInterface;

public final class DismissFinishListener implements DialogInterface.OnClickListener {
    public final int variant;
    public final ShareReceiverActivity activity;

    public DismissFinishListener(ShareReceiverActivity activity, int variant) {
        this.variant = variant;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.variant) {
            case 0:
                dialog.dismiss();
                this.activity.finish();
                return;
            case 1:
                dialog.dismiss();
                this.activity.finish();
                return;
            default:
                this.activity.finish();
                return;
        }
    }
}
