/*
 * Runnable that calls invoke on its PairDeferredAction; both branches do the same, so mode does
 * not change the result.
 */
package vn.ixlavel.myassistant;

public final class InvokeRunnable implements Runnable {

    public final int mode;
    public final PairDeferredAction action;

    public InvokeRunnable(PairDeferredAction action, int mode) {
        this.mode = mode;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> action.invoke();
            default -> action.invoke();
        }
    }
}
