/*
 * A Runnable that sets a shared AtomicBoolean to true when run. Kind 0 and every other kind take
 * the same action, so the kind value changes nothing observable.
 */
package work;

import java.util.concurrent.atomic.AtomicBoolean;

public final class FlagSetter implements Runnable {
    public final int kind;
    /**
     * Shared with the code that created the setter, and run only ever sets it and never clears it.
     */
    public final AtomicBoolean flag;

    public FlagSetter(AtomicBoolean flag, int kind) {
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.flag.set(true);
                return;
            default:
                this.flag.set(true);
                return;
        }
    }
}
