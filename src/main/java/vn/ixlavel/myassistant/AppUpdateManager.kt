package vn.ixlavel.myassistant

import android.content.Context
import android.util.Log
import vn.ixlavel.myassistant.update.UpdateCheckResult

/** Background startup update check; skipped while music is playing. */
private suspend fun runStartupCheck(ctx: Context) {
    // Failing to query the player does not block the update check.
    try {
        // If playback is active, startupRunning is cleared before returning and no check is made.
        if (MyPlayer.getInstance(ctx).player.isPlaying) {
            Log.i("AppUpdateManager", "Startup update skipped — music playing")
            AppUpdateManager.startupRunning.set(false)
            return
        }
    } catch (e: Exception) { /* proceed with the check anyway */ }

    // Only Available leads to UI. Failed and Busy are only logged.
    when (val r = AppUpdateManager.gateway.checkForUpdate(ctx)) {
        is UpdateCheckResult.Available -> {
            Log.i("AppUpdateManager", "Startup update available: ${r.update.version}")
            AppUpdateManager.showUpdate(ctx, r.update)
        }
        UpdateCheckResult.UpToDate -> Log.i("AppUpdateManager", "Startup update: up to date")
        UpdateCheckResult.Failed   -> Log.w("AppUpdateManager", "Startup update check failed")
        UpdateCheckResult.Busy     -> Log.i("AppUpdateManager", "Startup update check busy")
    }
}
