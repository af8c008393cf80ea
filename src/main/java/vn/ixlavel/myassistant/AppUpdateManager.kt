package vn.ixlavel.myassistant

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import vn.ixlavel.myassistant.update.AppUpdateGateway
import vn.ixlavel.myassistant.update.AvailableUpdate
import vn.ixlavel.myassistant.update.StandaloneApkUpdateGateway
import vn.ixlavel.myassistant.update.UpdateApplyResult
import vn.ixlavel.myassistant.update.UpdateCheckResult
import java.util.concurrent.atomic.AtomicBoolean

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
            Log.i("AppUpdateManager", "Startup update available: ${r.update.remoteVersionCode}")
            AppUpdateManager.showUpdate(ctx, r.update)
        }
        UpdateCheckResult.UpToDate -> Log.i("AppUpdateManager", "Startup update: up to date")
        UpdateCheckResult.Failed   -> Log.w("AppUpdateManager", "Startup update check failed")
        UpdateCheckResult.Busy     -> Log.i("AppUpdateManager", "Startup update check busy")
    }
}

/** App updates from the app's own server: checks, the update prompt, and installing. */
object AppUpdateManager {
    /** Set while the startup check runs, so only one runs at a time. */
    val startupRunning = AtomicBoolean(false)
    val gateway: AppUpdateGateway by lazy { StandaloneApkUpdateGateway() }

    /** Starts the background check at app start (main thread; the gateway does its network IO). */
    fun checkOnStartup(context: Context) {
        if (!startupRunning.compareAndSet(false, true)) return
        MyApp.applicationScope.launch(Dispatchers.Main) {
            try {
                runStartupCheck(context.applicationContext)
            } finally {
                startupRunning.set(false)
            }
        }
    }

    /** Opens the update prompt for a newer version. */
    fun showUpdate(context: Context, update: AvailableUpdate) {
        val apkUrl = context.getSharedPreferences(StandaloneApkUpdateGateway.PREFS, Context.MODE_PRIVATE)
            .getString(StandaloneApkUpdateGateway.KEY_PENDING_URL, "").orEmpty()
        val intent = Intent(context, UpdatePromptActivity::class.java)
            .putExtra(UpdatePromptActivity.EXTRA_VERSION_CODE, update.remoteVersionCode)
            .putExtra(UpdatePromptActivity.EXTRA_MESSAGE, update.message)
            .putExtra(UpdatePromptActivity.EXTRA_APK_URL, apkUrl)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * The Settings button: an APK that is already downloaded goes to the installer; otherwise the
     * server is asked, and a manual check also reports "up to date" or a failure.
     */
    suspend fun checkForUpdates(activity: SettingsActivity, manual: Boolean) {
        val prefs = activity.getSharedPreferences(StandaloneApkUpdateGateway.PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(StandaloneApkUpdateGateway.KEY_APK_READY, false)) {
            installDownloadedApk(activity, SettingsResultHandler(activity, 2))
            return
        }
        when (val r = gateway.checkForUpdate(activity)) {
            is UpdateCheckResult.Available -> showUpdate(activity, r.update)
            UpdateCheckResult.UpToDate ->
                if (manual) Toast.makeText(activity, R.string.app_update_up_to_date, Toast.LENGTH_SHORT).show()
            UpdateCheckResult.Failed ->
                if (manual) Toast.makeText(activity, R.string.app_update_check_failed, Toast.LENGTH_SHORT).show()
            UpdateCheckResult.Busy -> Log.i("AppUpdateManager", "Update check busy")
        }
    }

    /** Installs the downloaded APK; a settings screen it needs first is opened through startIntent. */
    fun installDownloadedApk(activity: Activity, startIntent: (Intent) -> Unit) {
        gateway.installDownloadedApk(activity, startIntent)
    }
}

/** Downloads the update the prompt offered, then hands it to the installer. */
suspend fun downloadUpdate(activity: UpdatePromptActivity, id: Long, downloadUrl: String) {
    Log.i("AppUpdateManager", "Downloading update $id from $downloadUrl")
    when (AppUpdateManager.gateway.applyUpdate(activity, AvailableUpdate(id, null))) {
        UpdateApplyResult.Downloaded, UpdateApplyResult.Started -> {
            AppUpdateManager.installDownloadedApk(activity, InstallPermissionHandler(activity, 0))
            // The installer has taken over; without the permission the prompt waits for its screen.
            if (activity.packageManager.canRequestPackageInstalls()) activity.finish()
        }
        UpdateApplyResult.Failed -> {
            Toast.makeText(activity, R.string.app_update_download_failed, Toast.LENGTH_LONG).show()
            activity.finish()
        }
    }
}
