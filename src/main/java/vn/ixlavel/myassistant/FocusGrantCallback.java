/*
 * Receives the Boolean result of a focus request for one boot welcome attempt, records it in
 * speakInProgress, logs it and may schedule another attempt.
 */
package vn.ixlavel.myassistant;

import android.content.Context;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class FocusGrantCallback implements Function1 {

    public final int attempt;
    public final boolean retry;
    public final Context context;
    public final String text;
    public final long startMs;

    public FocusGrantCallback(int attempt, long startMs, Context context, String text, boolean retry) {
        this.attempt = attempt;
        this.retry = retry;
        this.context = context;
        this.text = text;
        this.startMs = startMs;
    }

    @Override
    public final Object invoke(Object o) {
        boolean focusGranted = ((Boolean) o).booleanValue();
        // speakInProgress mirrors the grant, so a denial clears it.
        BootWelcomeCoordinator.speakInProgress.set(focusGranted);

        Logger.INSTANCE.logMessage(
                "BootTiming",
                "welcome attempt=" + attempt + " focusGranted=" + focusGranted
        );

        // A retry happens only when focus was denied, retries are allowed and the attempt index is
        // below 3, so attempts 0, 1 and 2 may retry while attempt 3 stops.
        if (!focusGranted && retry && attempt < 3) {
            BootWelcomeCoordinator.scheduleRetry(context, text, attempt, startMs);
        }

        return Unit.INSTANCE;
    }
}
