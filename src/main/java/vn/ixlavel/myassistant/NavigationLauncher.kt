/*
 * Opens a map app for a resolved target, opens a store page for a package, and saves search
 * history with a timestamp. autoOpenMapOnStart checks a boolean preference and calls
 * tryOpenDefaultMap, which picks a saved default package, asks MapAppResolver for a target and
 * passes it to openMapApp. Each intent gets FLAG_ACTIVITY_NEW_TASK because callers may pass a
 * non-Activity context such as the application context.
 */
package vn.ixlavel.myassistant

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.net.toUri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Khởi chạy app bản đồ trên device (Internal intent) và log tìm kiếm vào SharedPreferences.
 */
object NavigationLauncher {

    fun openMapApp(context: Context, target: MapAppResolver.ResolvedTarget): Boolean {
        // None returns false without querying the package manager; each other target maps to a
        // package name.
        val pkg = when (target) {
            MapAppResolver.ResolvedTarget.GoogleMaps -> "com.google.android.apps.maps"
            MapAppResolver.ResolvedTarget.Waze -> "com.waze"
            is MapAppResolver.ResolvedTarget.Alternative -> target.packageName
            MapAppResolver.ResolvedTarget.None -> return false
        }
        // Only ActivityNotFoundException becomes false; any other exception from startActivity
        // reaches the caller.
        return try {
            var launchIntent = context.packageManager.getLaunchIntentForPackage(pkg)
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            } else if (pkg == "com.google.android.apps.maps") {
                launchIntent = Intent(Intent.ACTION_MAIN).apply {
                    setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
            }
            if (launchIntent != null) {
                context.startActivity(launchIntent)
                true
            } else {
                false
            }
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    /** Tự mở bản đồ mặc định khi khởi động nếu bật AUTO_OPEN_MAP_ON_START. */
    fun autoOpenMapOnStart(context: Context) {
        val app = context.applicationContext
        val ap = AppPreferences(app)
        // The default is false, so nothing opens unless the flag was stored as true.
        if (!ap.preferences.getBoolean("AUTO_OPEN_MAP_ON_START", false)) return
        try {
            if (!tryOpenDefaultMap(app)) {
                Logger.logMessage(
                    "NavigationLauncher",
                    "AUTO_OPEN_MAP_ON_START: không mở được bản đồ"
                )
            }
        } catch (e: Exception) {
            Logger.logMessage(
                "NavigationLauncher",
                "AUTO_OPEN_MAP_ON_START failed: ${e.message}"
            )
        }
    }

    /** Mở bản đồ mặc định theo GlobalData.mapDefault, hoặc MAP_DEFAULT trong preferences. */
    fun tryOpenDefaultMap(context: Context): Boolean {
        val app = context.applicationContext
        val ap = AppPreferences(app)
        // A non-blank GlobalData.mapDefault wins. Otherwise the MAP_DEFAULT preference is
        // used.
        var mapRawPreference = GlobalData.mapDefault
        if (mapRawPreference.isBlank()) {
            // A null stored value becomes the text "null" through toString().
            mapRawPreference = ap.preferences.getString("MAP_DEFAULT", "").toString()
        }
        val resolved = MapAppResolver.resolveTarget(
            preferred = NavigationProvider.WAZE,
            context = context,
            savedDefaultPackage = mapRawPreference
        )
        return openMapApp(context, resolved)
    }

    @JvmStatic
    fun openPlayStore(context: Context, packageName: String) {
        // The market: scheme is tried first; if nothing handles it, the same id opens as a Play
        // Store web URL, and a failure of that second start is not caught.
        val storeIntent = Intent(Intent.ACTION_VIEW, "market://details?id=$packageName".toUri()).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(storeIntent)
        } catch (_: ActivityNotFoundException) {
            val webIntent = Intent(
                Intent.ACTION_VIEW,
                "https://play.google.com/store/apps/details?id=$packageName".toUri()
            ).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(webIntent)
        }
    }

    fun recordNavigationResult(preferences: AppPreferences, navOrLocation: String, isVoice: Boolean) {
        val modelNo = Build.MODEL
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // Formatted in the device's default locale as yyyy-MM-dd HH:mm:ss and saved with the query
        // and the voice flag.
        val timestamp: String = format.format(Date())
        AppPreferences.saveSearchHistory(preferences, navOrLocation, isVoice, timestamp)
    }
}
