/*
 * Runs the deferred part of boot broadcast handling. It logs the time since the broadcast was
 * received, prepares speech, resets the boot welcome flags and starts OverlayService in the
 * foreground with the MIC layout and a boot marker. If starting the service throws, it enqueues a
 * one-time OverlayServiceWorker through WorkManager instead, and a failure there is only logged.
 * The broadcast's pending result is finished in the finally block, so the receiver's async window
 * closes on success, on fallback and on double failure alike.
 */
package vn.ixlavel.myassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public final class BootOverlayStarter implements Runnable {

    public final long startTime;
    public final String action;
    public final Context context;
    public final BroadcastReceiver.PendingResult pendingResult;

    public BootOverlayStarter(long startTime, String action, Context context, BroadcastReceiver.PendingResult pendingResult) {
        this.startTime = startTime;
        this.action = action;
        this.context = context;
        this.pendingResult = pendingResult;
    }

    @Override
    public final void run() {
        Context context = this.context;
        BroadcastReceiver.PendingResult pendingResult = this.pendingResult;

        // This is a wall-clock difference, e.g. received at 1000 and run at 1250 gives 250ms; the
        // delay=0ms in the message is fixed text, not a measured value.
        long elapsedSinceReceive = System.currentTimeMillis() - startTime;

        Logger.INSTANCE.logMessage(
                "BootTiming",
                "start OverlayService after " + elapsedSinceReceive + "ms (delay=0ms action=" + action + ")"
        );

        try {
            Speech.prepare(context);
            // The flags are reset before the service start request, so anything the service reads
            // afterwards sees the welcome armed, music not aborted and the welcome not yet done.
            BootWelcomeCoordinator.welcomeArmed.set(true);
            BootWelcomeCoordinator.musicAbort.set(false);
            BootWelcomeCoordinator.welcomeDone.set(false);

            Intent intent = new Intent(context, OverlayService.class);
            intent.putExtra("LAYOUT_TYPE", "MIC");
            intent.putExtra("FROM_BOOT", true);

            ContextCompat.startForegroundService(context, intent);

            // Posts StartupTask with mode 1 to the main thread 1.5 seconds later; it is reached
            // only if startForegroundService did not throw.
            new Handler(Looper.getMainLooper()).postDelayed(
                    new StartupTask(context, 1), 1500L
            );
        } catch (Exception exception) {
            Logger.INSTANCE.logMessage(
                    "BootTiming",
                    "startForegroundService failed: " + exception.getMessage()
            );

            try {
                WorkManager.getInstance(context).enqueue(
                        new OneTimeWorkRequest.Builder(OverlayServiceWorker.class)
                                .build()
                );
            } catch (Exception exception2) {
                Logger.INSTANCE.logMessage(
                        "BootTiming",
                        "WorkManager fallback failed: " + exception2.getMessage()
                );
            }
        } finally {
            // Because this is in finally, no exception path can skip it.
            pendingResult.finish();
        }
    }
}
