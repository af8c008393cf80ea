/*
 * Last step of showing a newly added banner, run once its height is known. It positions the view
 * with placeAboveScreen and reveals it. It then schedules a kind-0 FeedbackOverlayDismiss on the
 * controller's handler after delay milliseconds, storing it as pendingTask so a later message can
 * cancel it.
 */
package app.overlay;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import vn.ixlavel.myassistant.overlay.CommandFeedbackOverlayController;

public final class FeedbackOverlayShow implements Function0 {

    public final CommandFeedbackOverlayController controller;

    public final long delay;

    public final View view;

    public FeedbackOverlayShow(CommandFeedbackOverlayController commandFeedbackOverlayController, View view, long delay) {
        this.controller = commandFeedbackOverlayController;
        this.view = view;
        this.delay = delay;
    }

    @Override
    public final Object invoke() {
        View view = this.view;
        CommandFeedbackOverlayController commandFeedbackOverlayController = this.controller;
        // Repeated now that the view has a measured height; the earlier call in
        // CommandFeedbackPresenter ran before layout.
        commandFeedbackOverlayController.placeAboveScreen(view);
        commandFeedbackOverlayController.reveal(view);
        FeedbackOverlayDismiss feedbackOverlayDismiss = new FeedbackOverlayDismiss(commandFeedbackOverlayController, view, 0);
        commandFeedbackOverlayController.pendingTask = feedbackOverlayDismiss;
        commandFeedbackOverlayController.handler.postDelayed(feedbackOverlayDismiss, this.delay);
        return Unit.INSTANCE;
    }
}
