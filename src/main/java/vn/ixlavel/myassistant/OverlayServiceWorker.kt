/*
 * Runs as background work that arms the welcome flags in BootWelcomeCoordinator and then asks for
 * OverlayService to start as a foreground service with the MIC layout.
 */
package vn.ixlavel.myassistant

import android.content.Context
import android.content.Intent
import androidx.work.Worker
import androidx.work.WorkerParameters

class OverlayServiceWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        Logger.logMessage("OverlayServiceWorker", "Thiết bị đã khởi động xong => Mở overlay MIC")
        // Set before the service starts, so TrySpeakRunnable sees a boot-armed welcome whose start
        // flag is clear.
        BootWelcomeCoordinator.welcomeArmed.set(true)
        BootWelcomeCoordinator.musicAbort.set(false)
        BootWelcomeCoordinator.welcomeDone.set(false)

        val context = applicationContext
        val intent = Intent(context, OverlayService::class.java).apply {
            putExtra("LAYOUT_TYPE", "MIC")
        }
        context.startForegroundService(intent)
        return Result.success()
    }
}
