package vn.ixlavel.myassistant.overlay;

import android.view.View;
import android.view.ViewTreeObserver;

import kotlin.jvm.functions.Function0;

/**
 * Runs the action once the view has a height, then stops listening.
 */
public final class CommandFeedbackOverlayController$runAfterMeasured$1 implements ViewTreeObserver.OnGlobalLayoutListener {
    public final View view;
    public final Function0 action;

    public CommandFeedbackOverlayController$runAfterMeasured$1(View view, Function0 action) {
        this.view = view;
        this.action = action;
    }

    @Override
    public void onGlobalLayout() {
        if (view.getHeight() <= 0) {
            return;
        }
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        action.invoke();
    }
}
