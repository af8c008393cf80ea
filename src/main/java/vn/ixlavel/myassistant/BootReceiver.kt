/*
 * Handles boot-type broadcasts and starts the boot welcome and overlay once per burst of such
 * broadcasts. Only actions in a fixed set pass, and an atomic flag lets the first of them through,
 * then reopens after 180 s. The receiver clears the stored welcome timestamp and re-arms the
 * BootWelcomeCoordinator flags. If the overlay is disabled, it runs heavy init at once. Otherwise
 * it keeps the broadcast pending with goAsync and posts BootOverlayStarter to the main thread.
 */
package vn.ixlavel.myassistant

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Nhận các broadcast boot: reset trạng thái welcome rồi khởi động overlay (chỉ 1 lần / tiến trình).
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or an intent with no action ends here without logging.
        val action = intent?.action ?: return
        if (action !in bootActionSet) return

        val appContext = context.applicationContext
        Logger.initialize(appContext)
        val recvElapsed = System.currentTimeMillis()
        Logger.logMessage("BootTiming", "recv action=$action elapsedSinceEpoch=$recvElapsed alreadyScheduled=${bootScheduled.get()}")

        // Several actions in the set can arrive for one boot, and only the caller that flips the
        // flag from false to true continues.
        if (!bootScheduled.compareAndSet(false, true)) {
            Logger.logMessage("BootTiming", "skip duplicate boot action=$action")
            return
        }

        // Resets the flag after 180 s, so later boot broadcasts in the same process run the
        // sequence again, while repeats inside that window are dropped.
        Handler(Looper.getMainLooper()).postDelayed({
            bootScheduled.set(false)
        }, 180_000L)

        val prefs = appContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // Clearing the timestamp and setting done=false and armed=true lets a new welcome play;
        // finishWelcome writes the timestamp back.
        prefs.edit().remove("welcome_spoken_elapsed_realtime").apply()
        BootWelcomeCoordinator.musicAbort.set(false)
        BootWelcomeCoordinator.welcomeDone.set(false)
        BootWelcomeCoordinator.welcomeArmed.set(true)

        // A missing key and a failed read both count as enabled.
        val overlayEnabled = try {
            appContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .getBoolean("OVERLAY_ENABLED", true)
        } catch (e: Exception) {
            Logger.logMessage("BootTiming", "prefs read failed (locked?): ${e.message} — assume enabled")
            true
        }
        if (!overlayEnabled) {
            Logger.logMessage("BootTiming", "OVERLAY_ENABLED=false → không start OverlayService")
            MyApp.ensureHeavyInit("welcome_finished")
            return
        }

        // goAsync keeps the broadcast open after onReceive returns, and the PendingResult is
        // passed to the posted starter with the receive time and action.
        val pendingResult = goAsync()
        Handler(Looper.getMainLooper()).post(
            BootOverlayStarter(recvElapsed, action, appContext, pendingResult)
        )
    }

    companion object {
        @JvmField val bootScheduled = AtomicBoolean(false)

        val bootActions = setOf(
            "android.intent.action.LOCKED_BOOT_COMPLETED",
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
            "auto.dvd.system.dvdautosystemhelper.BOOT_DISPATCH",
            "vn.ixlavel.myassistant.CUSTOM_BOOT",
        )
        /**
         * onReceive matches against this union of the listed actions and the platform
         * BOOT_COMPLETED constant.
         */
        val bootActionSet = bootActions + setOf(Intent.ACTION_BOOT_COMPLETED)
    }
}
