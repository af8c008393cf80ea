package vn.ixlavel.myassistant;

import android.content.Context;

public final class BootWelcomeRunnable implements Runnable {

    public final Context context;
    public final String tag;
    public final long delay;
    public final boolean fromBoot;

    public BootWelcomeRunnable(Context context, String tag, long delay, boolean fromBoot) {
        this.context = context;
        this.tag = tag;
        this.delay = delay;
        this.fromBoot = fromBoot;
    }

    @Override
    public final void run() {
        // Always starts the welcome sequence at attempt 0, with the stored delay, tag and fromBoot
        // flag.
        BootWelcomeCoordinator.attemptWelcome(0, delay, context, tag, fromBoot);
    }
}
