package vn.ixlavel.myassistant.update

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Where updates come from: check the latest version, download it, then hand the APK to the
 * installer (settings screens are opened through startIntent).
 */
interface AppUpdateGateway {
    suspend fun checkForUpdate(context: Context): UpdateCheckResult
    suspend fun applyUpdate(activity: Activity, update: AvailableUpdate): UpdateApplyResult
    fun installDownloadedApk(activity: Activity, startIntent: (Intent) -> Unit)
}
