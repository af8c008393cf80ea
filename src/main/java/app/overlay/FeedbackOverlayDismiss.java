/*
 * Hides the feedback banner in two stages held in one class. Kind 0 slides the view up and fades
 * it out, then chains a kind 1 instance as the animation's end action. Kind 1 detaches the view
 * from the window manager and resets the controller's state. The controller's hidden flag keeps a
 * repeated kind-0 run from starting the animation twice.
 */
package app.overlay;

import android.view.View;
import android.view.animation.DecelerateInterpolator;

import vn.ixlavel.myassistant.overlay.CommandFeedbackOverlayController;

public final class FeedbackOverlayDismiss implements Runnable {

    public final int kind;

    public final CommandFeedbackOverlayController controller;

    public final View view;

    public FeedbackOverlayDismiss(CommandFeedbackOverlayController commandFeedbackOverlayController, View view, int kind) {
        this.kind = kind;
        this.controller = commandFeedbackOverlayController;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CommandFeedbackOverlayController commandFeedbackOverlayController = this.controller;
                // hidden stays true from the start of the hide animation until its end action, so
                // a second dismiss during the animation does nothing.
                if (!commandFeedbackOverlayController.hidden) {
                    commandFeedbackOverlayController.hidden = true;
                    View view = this.view;
                    // Stops any animation still running on the view so it does not compete with
                    // this one over translationY and alpha.
                    view.animate().cancel();
                    // Slide up by at least 120dp while fading out
                    float height = (float) view.getHeight();
                    float minHeight = 120 * commandFeedbackOverlayController.context.getResources().getDisplayMetrics().density;
                    // With density 3 the floor is 360 px, so a 200 px banner still moves 360 px
                    // up, while a 500 px banner moves its own height.
                    if (height < minHeight) {
                        height = minHeight;
                    }
                    view.animate().translationY(-height).alpha(0.0f).setDuration(560L).setInterpolator(new DecelerateInterpolator(1.8f))
                            .withEndAction(new FeedbackOverlayDismiss(commandFeedbackOverlayController, view, 1)).start();
                    return;
                }
                return;
            default:
                View view2 = this.view;
                CommandFeedbackOverlayController commandFeedbackOverlayController2 = this.controller;
                try {
                    // The parent check and the catch keep a view that is already detached from
                    // throwing out of the end action.
                    if (view2.getParent() != null) {
                        commandFeedbackOverlayController2.windowManager.removeView(view2);
                    }
                } catch (Exception unused) {
                }
                // Cleared only if it still points at this view, so a newer banner created during
                // the animation stays registered.
                if (commandFeedbackOverlayController2.overlayView == view2) {
                    commandFeedbackOverlayController2.overlayView = null;
                }
                // Reset so the next banner can be dismissed again.
                commandFeedbackOverlayController2.hidden = false;
                return;
        }
    }
}
