package vn.ixlavel.myassistant;

import android.content.Context;

public final class BootWelcomeRunnable implements Runnable {

    public final Context context;
    public final String tag;
    public final long startMs;
    public final boolean fromBoot;

    public BootWelcomeRunnable(Context context, String tag, long startMs, boolean fromBoot) {
        this.context = context;
        this.tag = tag;
        this.startMs = startMs;
        this.fromBoot = fromBoot;
    }

    @Override
    public final void run() {
        // Always starts the welcome sequence at attempt 0, with the stored startMs, tag and fromBoot
        // flag.
        BootWelcomeCoordinator.attemptWelcome(0, startMs, context, tag, fromBoot);
    }
}
