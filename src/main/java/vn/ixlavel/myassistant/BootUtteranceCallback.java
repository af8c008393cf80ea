/*
 * Runs when a boot welcome utterance finishes. It logs the time since startMs, then checks the
 * shared flags in BootWelcomeCoordinator. If the welcome is already marked done, nothing else
 * happens; otherwise it either waits for a retry or finishes the welcome.
 */
package vn.ixlavel.myassistant;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class BootUtteranceCallback implements Function0 {
    public final Context context;
    public final int attempt;
    public final long startMs;
    public final boolean waitRetryAfterFailure;

    public BootUtteranceCallback(long startMs, int attempt, boolean waitRetryAfterFailure, Context context) {
        this.startMs = startMs;
        this.attempt = attempt;
        this.waitRetryAfterFailure = waitRetryAfterFailure;
        this.context = context;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        long elapsed = System.currentTimeMillis() - this.startMs;
        Logger.INSTANCE.logMessage("BootTiming", "welcome utterance done attempt=" + this.attempt + " elapsed=" + elapsed + "ms");
        if (!BootWelcomeCoordinator.welcomeDone.get()) {
            boolean inProgress = BootWelcomeCoordinator.speakInProgress.get();
            // Waits only when the caller asked for it, no speech is in progress and fewer than 3
            // attempts have run. For example, attempt 2 with inProgress false waits, while attempt
            // 3 finishes.
            if (this.waitRetryAfterFailure && !inProgress && this.attempt < 3) {
                Logger.INSTANCE.logMessage("BootTiming", "welcome waiting for retry after attempt=" + this.attempt);
            } else {
                // The finish reason records whether speech was in progress, followed by the
                // attempt number.
                BootWelcomeCoordinator.finishWelcome(this.context, (inProgress ? "utterance_ok_attempt=" : "utterance_done_focus_fail_attempt=") + this.attempt);
            }
        }
        return Unit.INSTANCE;
    }
}
