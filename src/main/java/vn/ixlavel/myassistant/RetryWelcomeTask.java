/*
 * Retries the boot welcome. It calls BootWelcomeCoordinator.attemptWelcome with the next attempt
 * number, the original start time and text, and true as the last argument.
 */
package vn.ixlavel.myassistant;

import android.content.Context;

public final class RetryWelcomeTask implements Runnable {
    public final Context context;
    public final int attempt;
    public final long startMs;
    public final String text;

    public RetryWelcomeTask(Context context, String text, int attempt, long startMs) {
        this.context = context;
        this.text = text;
        this.attempt = attempt;
        this.startMs = startMs;
    }

    @Override // java.lang.Runnable
    public final void run() {
        BootWelcomeCoordinator.attemptWelcome(this.attempt + 1, this.startMs, this.context, this.text, true);
    }
}
