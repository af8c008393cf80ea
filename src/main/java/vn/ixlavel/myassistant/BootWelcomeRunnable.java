package vn.ixlavel.myassistant;

import android.content.Context;

public final class BootWelcomeRunnable implements Runnable {

    public final Context context;
    public final String text;
    public final long startMs;
    public final boolean fromBoot;

    public BootWelcomeRunnable(Context context, String text, long startMs, boolean fromBoot) {
        this.context = context;
        this.text = text;
        this.startMs = startMs;
        this.fromBoot = fromBoot;
    }

    @Override
    public final void run() {
        // Always starts the welcome sequence at attempt 0, with the stored startMs, text and fromBoot
        // flag.
        BootWelcomeCoordinator.attemptWelcome(0, startMs, context, text, fromBoot);
    }
}
