/*
 * Lets a Function0 be posted as a Runnable. Every branch of the switch, including default, invokes
 * task exactly once, so the action code never changes what happens.
 */
package vn.ixlavel.myassistant;

import kotlin.jvm.functions.Function0;

public final class ActionRunnable implements Runnable {
    public final int action;
    public final Function0 task;

    public ActionRunnable(int action, Function0 task) {
        this.action = action;
        this.task = task;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Function0 task = this.task;
        switch (this.action) {
            case 0:
                task.invoke();
                break;
            case 1:
                task.invoke();
                break;
            default:
                task.invoke();
                break;
        }
    }
}
