package vn.ixlavel.myassistant

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.edit

/**
 * Quản lý các trạng thái lần đầu cài đặt của ứng dụng.
 * - isFirstOpen: Ứng dụng có đang được mở lần đầu không.
 * - isSetupInProgress: Có đang trong quá trình cài đặt trợ lý không.
 * - version_code: Lưu số version_code thực tế để phát hiện thay đổi.
 */
object AppVersionHelper {

    /**
     * Returns 0 if the package is not found. TIRAMISU and later need the PackageInfoFlags
     * overload.
     */
    fun getVersionCode(context: Context): Long {
        return try {
            val pInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            // longVersionCode also carries versionCodeMajor in its upper 32 bits.
            pInfo.longVersionCode
        } catch (e: PackageManager.NameNotFoundException) { 0L }
    }

    fun isSetupInProgress(context: Context): Boolean {
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        return prefs.getBoolean("assistant_setup_in_progress", false)
    }

    fun setSetupInProgress(context: Context, inProgress: Boolean) {
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        prefs.edit { putBoolean("assistant_setup_in_progress", inProgress) }
    }

    fun isFirstOpen(context: Context): Boolean {
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        // Defaults to true, so a fresh install or cleared data counts as a first open.
        return prefs.getBoolean("is_first_open", true)
    }

    /**
     * The music screen is closing: once the first open has shown the screen outside the setup,
     * it counts as done.
     */
    fun handleClose(activity: Activity) {
        if (isFirstOpen(activity) && !isSetupInProgress(activity)) markFirstOpenDone(activity)
    }

    fun markFirstOpenDone(context: Context) {
        // Completing the first open also ends any setup in progress.
        setSetupInProgress(context, false)

        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        prefs.edit {
            putBoolean("is_first_open", false)
            // Saved together with the first-open flag, so syncVersionCode sees no change right
            // afterwards.
            putLong("version_code", getVersionCode(context))
        }
    }

    /** Đồng bộ version_code đã lưu với version_code hiện tại và ghi log khi thay đổi. */
    fun syncVersionCode(context: Context) {
        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val current = getVersionCode(context)
        // -1 means never saved. getVersionCode never returns a negative value, so the first call
        // always writes.
        val saved = prefs.getLong("version_code", -1L)

        if (saved != current) {
            prefs.edit { putLong("version_code", current) }
            Logger.logMessage("AppVersionHelper", "version_code synced: $saved -> $current")
        }
    }
}
