/*
 * Resets the speech overlay view and moves its window. The view is hidden, its alpha is restored
 * to the controller's idleAlpha and its scale to 1. The stored x and y are then written into the
 * layout params and applied through the window manager.
 */
package app.overlay;

import android.view.View;
import android.view.WindowManager;

import vn.ixlavel.myassistant.overlay.SpeechOverlayController;

public final class OverlayLayoutUpdate implements Runnable {

    public final SpeechOverlayController controller;

    public final WindowManager.LayoutParams params;

    public final int x;

    public final int y;

    public final View view;

    public OverlayLayoutUpdate(View view, SpeechOverlayController speechOverlayController, WindowManager.LayoutParams layoutParams, int x, int y) {
        this.view = view;
        this.controller = speechOverlayController;
        this.params = layoutParams;
        this.x = x;
        this.y = y;
    }

    @Override
    public final void run() {
        View view = this.view;
        // GONE before the move, so the jump to the new position is not seen; the reset alpha and
        // scale apply when it is shown again.
        view.setVisibility(View.GONE);
        SpeechOverlayController speechOverlayController = this.controller;
        view.setAlpha(speechOverlayController.idleAlpha);
        view.setScaleX(1.0f);
        view.setScaleY(1.0f);
        WindowManager.LayoutParams layoutParams = this.params;
        layoutParams.x = this.x;
        layoutParams.y = this.y;
        // Failures, such as a detached view, are ignored; the params object still keeps the new x
        // and y.
        try {
            speechOverlayController.windowManager.updateViewLayout(view, layoutParams);
        } catch (Exception unused) {
        }
    }
}
