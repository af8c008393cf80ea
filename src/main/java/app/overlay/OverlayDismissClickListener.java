/*
 * Click handler for an overlay view shown through OverlayNotificationHelper's window manager.
 * Either choice removes the view from the window and then reports the answer to the callback: TRUE
 * for kind 0, FALSE for any other kind.
 */
package app.overlay;

import android.view.View;

import vn.ixlavel.myassistant.OverlayCallback;
import vn.ixlavel.myassistant.overlay.OverlayNotificationHelper;

public final class OverlayDismissClickListener implements View.OnClickListener {

    public final OverlayCallback callback;

    public final int kind;

    public final OverlayNotificationHelper helper;

    public final View view;

    public OverlayDismissClickListener(OverlayNotificationHelper overlayNotificationHelper, View view, OverlayCallback overlayCallback, int kind) {
        this.kind = kind;
        this.helper = overlayNotificationHelper;
        this.view = view;
        this.callback = overlayCallback;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                // removeView throws if the view is no longer attached, and the callback is then
                // not invoked.
                this.helper.windowManager.removeView(this.view);
                this.callback.invoke(Boolean.TRUE);
                return;
            default:
                this.helper.windowManager.removeView(this.view);
                this.callback.invoke(Boolean.FALSE);
                return;
        }
    }
}
