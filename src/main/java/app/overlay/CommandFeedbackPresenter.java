/*
 * Shows a short command-feedback banner through the controller's window manager, or refreshes the
 * banner that is already attached. Each run first cancels the controller's pending dismiss task,
 * so a new message restarts the timer instead of being cut short by the previous one. A fresh
 * banner is inflated, added as a top-centred overlay window and handed to FeedbackOverlayShow,
 * which reveals it and schedules FeedbackOverlayDismiss after delay milliseconds. An attached
 * banner just gets the new text, a reveal and a new dismiss task. The controller's pendingTask,
 * overlayView and hidden fields are the state shared with those two classes.
 */
package app.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;


import vn.ixlavel.myassistant.R;
import vn.ixlavel.myassistant.overlay.CommandFeedbackOverlayController;
import vn.ixlavel.myassistant.overlay.RunAfterMeasuredListener;

/**
 * Kind 0: target is the overlay controller, data the feedback text, delay how long it stays shown.
 * Any other kind does nothing.
 */
public final class CommandFeedbackPresenter implements Runnable {

    public final int kind;

    public final Object data;

    public final long delay;

    public final Object target;

    public CommandFeedbackPresenter(Object target, Object data, long delay, int kind) {
        this.kind = kind;
        this.target = target;
        this.data = data;
        this.delay = delay;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CommandFeedbackOverlayController commandFeedbackOverlayController = (CommandFeedbackOverlayController) this.target;
                FeedbackOverlayDismiss feedbackOverlayDismiss = commandFeedbackOverlayController.pendingTask;
                Handler handler = commandFeedbackOverlayController.handler;
                if (feedbackOverlayDismiss != null) {
                    handler.removeCallbacks(feedbackOverlayDismiss);
                }
                // Cleared so that, if the new banner fails to attach below, no stale dismiss task
                // is still referenced.
                commandFeedbackOverlayController.pendingTask = null;
                View view = commandFeedbackOverlayController.overlayView;
                String str = (String) this.data;
                // A view that exists but has no parent is no longer in the window, so it is
                // rebuilt rather than reused.
                if (view == null || view.getParent() == null) {
                    Context context = commandFeedbackOverlayController.context;
                    View inflate = LayoutInflater.from(context).inflate(R.layout.overlay_command_feedback, null);
                    ((TextView) inflate.findViewById(R.id.feedbackText)).setText(str);
                    commandFeedbackOverlayController.placeAboveScreen(inflate);
                    // Full-width, content-height overlay window that never takes focus, so key
                    // input stays with the app in front. TYPE_APPLICATION_OVERLAY needs the
                    // overlay permission; without it addView throws, which the catch below
                    // handles.
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
                    layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                    // 72dp below the top edge, in pixels: with density 2.75 this is (int) 198.0 =
                    // 198 px.
                    layoutParams.y = (int) (72 * context.getResources().getDisplayMetrics().density);
                    // Set before addView so the show and dismiss tasks find this view; the catch
                    // resets overlayView if adding fails.
                    commandFeedbackOverlayController.overlayView = inflate;
                    commandFeedbackOverlayController.hidden = false;
                    try {
                        commandFeedbackOverlayController.windowManager.addView(inflate, layoutParams);
                        FeedbackOverlayShow feedbackOverlayShow = new FeedbackOverlayShow(commandFeedbackOverlayController, inflate, this.delay);
                        // Show once the view has been measured
                        if (inflate.getHeight() > 0) {
                            feedbackOverlayShow.invoke();
                            return;
                        }
                        // A view that has just been added can still report height 0 before its
                        // first layout pass, so showing is deferred to a global layout listener.
                        inflate.getViewTreeObserver().addOnGlobalLayoutListener(new RunAfterMeasuredListener(inflate, feedbackOverlayShow));
                        return;
                    } catch (Exception unused) {
                        // On failure no banner is shown and no dismiss task is scheduled; hidden
                        // stays false.
                        commandFeedbackOverlayController.overlayView = null;
                        return;
                    }
                } else {
                    TextView textView = (TextView) view.findViewById(R.id.feedbackText);
                    if (textView != null) {
                        textView.setText(str);
                    }
                    commandFeedbackOverlayController.reveal(view);
                    commandFeedbackOverlayController.pendingTask = new FeedbackOverlayDismiss(commandFeedbackOverlayController, view, 0);
                    // Uses the same delay as a new banner, so the banner stays up for delay ms
                    // after the latest message.
                    handler.postDelayed(commandFeedbackOverlayController.pendingTask, this.delay);
                    return;
                }
        }
    }
}
