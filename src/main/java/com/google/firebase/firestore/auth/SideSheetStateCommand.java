/*
 * Pairs a target object with an integer state and serves two roles. As an accessibility command it
 * moves a SideSheetBehavior to that state. As a task continuation it forwards the finished task
 * and the integer to FirebaseAuthCredentialsProvider.a. The target must be of the type the chosen
 * role casts it to.
 */
package com.google.firebase.firestore.auth;

import app.dispatch.TextBuilder;
import ui.ActionRunnable;

import android.view.View;
import android.view.ViewParent;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityViewCommand;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.material.sidesheet.SideSheetBehavior;

import java.lang.ref.Reference;
import java.util.WeakHashMap;

public final class SideSheetStateCommand implements Continuation, AccessibilityViewCommand {
    public final Object target;
    public final int state;

    public SideSheetStateCommand(Object target, int state) {
        this.target = target;
        this.state = state;
    }

    @Override
    public boolean a(View view) {
        int sideSheetState = SideSheetBehavior.w;
        SideSheetBehavior sheet = (SideSheetBehavior) this.target;
        sheet.getClass();
        int state = this.state;
        // States 1 and 2 are rejected as transitional. For example, state 1 produces the message
        // "STATE_DRAGGING should not be set externally."
        if (state == 1 || state == 2) {
            throw new IllegalArgumentException(
                    TextBuilder.r(new StringBuilder("STATE_"), state == 1 ? "DRAGGING" : "SETTLING",
                            " should not be set externally."));
        } else {
            Reference reference = sheet.p;
            // When the weak reference still holds the sheet view, the change goes through an
            // ActionRunnable. When it does not, the state is passed straight to r.
            if (reference != null && reference.get() != null) {
                View sheetView = (View) sheet.p.get();
                ActionRunnable action = new ActionRunnable(state, 0, sheet);
                ViewParent parent = sheetView.getParent();
                // If the parent has a layout pending and the view is attached, the change is
                // posted to the view's queue instead of running mid-layout. In every other case it
                // runs at once.
                if (parent != null && parent.isLayoutRequested()) {
                    WeakHashMap weakMap = ViewCompat.a;
                    if (sheetView.isAttachedToWindow()) {
                        sheetView.post(action);
                        return true;
                    }
                }
                action.run();
                return true;
            } else {
                sheet.r(state);
                return true;
            }
        }
    }
    
    @Override
    public Object then(Task task) {
        return FirebaseAuthCredentialsProvider.a((FirebaseAuthCredentialsProvider)target, state, task);
    }
}
