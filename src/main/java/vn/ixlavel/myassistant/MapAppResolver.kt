/*
 * Detects which navigation apps are installed and picks one to hand a route to. Discovery combines
 * intent resolution for several map URI schemes with direct package lookups, then labels,
 * de-duplicates and ranks the results. resolveTarget, resolveFallback and resolveAlternative
 * consult these helpers in fixed orders of preference and wrap the winner in a ResolvedTarget. No
 * state is kept between calls, so each call queries the package manager again.
 */
package vn.ixlavel.myassistant

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

object MapAppResolver {

    /**
     * Known Vietmap package names in priority order; findInstalledVietmap returns the first
     * installed one, and getInstalledMapApps sorts every member of this list ahead of other apps.
     */
    val vietmapPackages = listOf(
        "vn.vietmap.live",
        "vn.vietmap.s2",
        "vn.vietmap.iq",
        "vn.vietmap",
        "com.vietmap.vietmap"
    )

    /**
     * Packages probed directly by name, so these are found even if none of the probe URIs resolve
     * to them.
     */
    private val mapPackages = vietmapPackages + listOf(
        "com.google.android.apps.maps",
        "com.waze"
    )

    /**
     * Keys must be lowercase because findPackageForQuery lowercases the query before lookup; both
     * Vietmap aliases point to the same package.
     */
    private val aliasToPackage = mapOf(
        "google maps" to "com.google.android.apps.maps",
        "google map" to "com.google.android.apps.maps",
        "waze" to "com.waze",
        "vietmap live" to "vn.vietmap.live",
        "vietmap" to "vn.vietmap.live"
    )

    /**
     * Outcome of target resolution: the two named apps get their own cases, any other package is
     * carried in Alternative, and None means nothing suitable was found.
     */
    sealed class ResolvedTarget {
        data object GoogleMaps : ResolvedTarget()
        data object Waze : ResolvedTarget()
        data class Alternative(val packageName: String) : ResolvedTarget()
        data object None : ResolvedTarget()
    }

    /**
     * Asks the package manager for package info and treats NameNotFoundException as not installed;
     * Android 13 and later use the flags-object overload.
     */
    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                context.packageManager.getPackageInfo(packageName, 0)
            }
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    fun findInstalledVietmap(context: Context): String? {
        // Exact names win first, in list order.
        vietmapPackages.firstOrNull { isPackageInstalled(context, it) }?.let { return it }

        // Otherwise scans all installed packages for one whose name contains vietmap in any case,
        // returning the first match in the package manager's order.
        val pm = context.packageManager
        val installed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getInstalledPackages(PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            pm.getInstalledPackages(0)
        }

        return installed
            .map { it.packageName }
            .firstOrNull { it.contains("vietmap", ignoreCase = true) }
    }

    /**
     * Returns each package with an activity able to view the URI under default-category matching,
     * listing a package once even if several of its activities match.
     */
    fun queryPackagesForUri(context: Context, uriString: String): List<String> {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uriString))
        val pm = context.packageManager
        val resolved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
            )
        } else {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        }
        return resolved.map { it.activityInfo.packageName }.distinct()
    }

    fun getInstalledMapApps(context: Context): List<MapAppInfo> {
        val discovered = mutableSetOf<String>()
        // The query values are placeholders; what matters is which apps register for each scheme.
        // The set removes packages found by several probes.
        discovered += queryPackagesForUri(context, "geo:0,0?q=test")
        discovered += queryPackagesForUri(context, "google.navigation:q=test&mode=d")
        discovered += queryPackagesForUri(context, "waze://?q=test&navigate=yes")
        discovered += queryPackagesForUri(context, "vietmaplive://navigation")
        discovered += queryPackagesForUri(context, "vietmap://")

        discovered += mapPackages.filter { isPackageInstalled(context, it) }
        findInstalledVietmap(context)?.let(discovered::add)

        // The calling app's own package is dropped so it is never offered as a map app.
        val ownPackage = context.packageName
        val pm = context.packageManager
        // Sort keys are booleans where false sorts first, so the order is Vietmap packages, then
        // Waze, then Google Maps, then the rest by lowercased label. For example, com.waze has
        // keys (true, false, ...) and sorts before Google Maps with (true, true, false, ...).
        return discovered
            .filterNot { it == ownPackage }
            .map { pkg ->
                val label = try {
                    // A failed lookup uses the package name as the label, and a blank label is
                    // replaced the same way below.
                    val appInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        pm.getApplicationInfo(pkg, PackageManager.ApplicationInfoFlags.of(0))
                    } else {
                        @Suppress("DEPRECATION")
                        pm.getApplicationInfo(pkg, 0)
                    }
                    pm.getApplicationLabel(appInfo).toString().trim()
                } catch (_: PackageManager.NameNotFoundException) {
                    pkg
                }
                MapAppInfo(
                    packageName = pkg,
                    displayName = label.ifBlank { pkg }
                )
            }
            .distinctBy { it.packageName }
            .sortedWith(
                compareBy<MapAppInfo>(
                    { it.packageName !in vietmapPackages },
                    { it.packageName != "com.waze" },
                    { it.packageName != "com.google.android.apps.maps" },
                    { it.displayName.lowercase() }
                )
            )
    }

    /**
     * Resolves free text to an installed package. A dotted string is taken as a package name, then
     * the alias table is tried, then a case-insensitive substring match runs over the sorted app
     * list, so Vietmap entries win ties. For example, "Waze" hits the alias table and returns
     * com.waze if installed, without listing apps.
     */
    fun findPackageForQuery(context: Context, query: String?): String? {
        val q = query?.trim().orEmpty()
        if (q.isEmpty()) return null
        // Any dot means a package name: an uninstalled one returns null instead of falling through
        // to alias or label matching.
        if (q.contains('.')) {
            return if (isPackageInstalled(context, q)) q else null
        }
        // An alias whose package is missing falls through to the substring search rather than
        // returning null.
        aliasToPackage[q.lowercase()]?.let { pkg ->
            if (isPackageInstalled(context, pkg)) return pkg
        }
        getInstalledMapApps(context).firstOrNull {
            it.displayName.contains(q, ignoreCase = true) ||
                it.packageName.contains(q, ignoreCase = true)
        }?.let { return it.packageName }
        return null
    }

    fun resolveTarget(
        preferred: NavigationProvider,
        context: Context,
        savedDefaultPackage: String?
    ): ResolvedTarget {
        // The Google Maps preference tries Google Maps, then Waze, then any other map app.
        return when (preferred) {
            NavigationProvider.GOOGLE_MAPS -> {
                if (isPackageInstalled(context, "com.google.android.apps.maps")) {
                    ResolvedTarget.GoogleMaps
                } else if (isPackageInstalled(context, "com.waze")) {
                    ResolvedTarget.Waze
                } else {
                    resolveAlternative(context)
                }
            }
            // savedDefaultPackage picks the app here; null, blank or unmatched input uses resolveFallback.
            NavigationProvider.WAZE -> {
                val pkg = findPackageForQuery(context, savedDefaultPackage)
                if (pkg != null) {
                    targetForPackage(pkg)
                } else {
                    resolveFallback(context)
                }
            }
        }
    }

    /**
     * Order differs from the Google Maps branch: Waze first, then Google Maps, then a Vietmap
     * package, then any other listed map app.
     */
    fun resolveFallback(context: Context): ResolvedTarget {
        if (isPackageInstalled(context, "com.waze")) return ResolvedTarget.Waze
        if (isPackageInstalled(context, "com.google.android.apps.maps")) {
            return ResolvedTarget.GoogleMaps
        }
        if (findInstalledVietmap(context) != null) {
            return ResolvedTarget.Alternative(findInstalledVietmap(context)!!)
        }
        return resolveAlternative(context)
    }

    fun resolveAlternative(context: Context): ResolvedTarget {
        // Takes the first listed app that is neither Google Maps nor Waze, so by the sort order a
        // Vietmap package is chosen when one is found.
        val pkg = getInstalledMapApps(context)
            .map { it.packageName }
            .firstOrNull { it != "com.google.android.apps.maps" && it != "com.waze" }
        return if (pkg != null) ResolvedTarget.Alternative(pkg) else ResolvedTarget.None
    }

    /**
     * Maps a package name to its case without checking installation; any other name becomes
     * Alternative.
     */
    fun targetForPackage(packageName: String): ResolvedTarget {
        return when (packageName) {
            "com.waze" -> ResolvedTarget.Waze
            "com.google.android.apps.maps" -> ResolvedTarget.GoogleMaps
            else -> ResolvedTarget.Alternative(packageName)
        }
    }
}
