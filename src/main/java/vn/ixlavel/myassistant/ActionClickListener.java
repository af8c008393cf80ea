/*
 * Click handler whose mode picks the action: mode 0 finishes an AddressManagerActivity, and any
 * other mode invokes a Function0. The target must match what the mode casts it to, or the click
 * throws ClassCastException.
 */
package vn.ixlavel.myassistant;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ActionClickListener implements View.OnClickListener {

    public final int mode;
    public final Object target;

    public ActionClickListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0 -> ((AddressManagerActivity) target).finish();
            default -> ((Function0<?>) target).invoke();
        }
    }
}
