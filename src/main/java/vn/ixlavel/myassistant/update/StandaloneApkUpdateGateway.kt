/*
 * Checks a remote JSON manifest for a newer version code, downloads that APK into the app cache
 * and hands it to the system package installer. checkForUpdate compares the manifest's code with
 * the installed one and saves the APK URL in the "app_prefs" preferences. applyUpdate reads that
 * URL back, downloads and validates the file, and marks it ready. installDownloadedApk checks the
 * install permission, package name and version, then records what it launched, so that
 * finalizePendingInstall can clean up on a later check. The preferences and one fixed cache file
 * carry all state between calls, so the expected order is check, apply, install.
 */
package vn.ixlavel.myassistant.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.core.content.edit

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.io.File
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.OkHttpClient
import okhttp3.Request

import vn.ixlavel.myassistant.AppVersionHelper
import vn.ixlavel.myassistant.Logger
import vn.ixlavel.myassistant.R

class StandaloneApkUpdateGateway : AppUpdateGateway {

    /**
     * Only checkForUpdate uses the mutex and the busy flag; applyUpdate and installDownloadedApk
     * run without them.
     */
    private val mutex = Mutex()
    private val busy = AtomicBoolean(false)
    /**
     * The cache is disabled and the requests send no-cache headers, so every manifest fetch and
     * APK download goes to the server. The 120 s read timeout covers slow APK bodies.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30L, TimeUnit.SECONDS)
        .readTimeout(120L, TimeUnit.SECONDS)
        .followRedirects(true)
        .cache(null)
        .build()
    private val gson = Gson()

    override suspend fun checkForUpdate(context: Context): UpdateCheckResult {
        // A second concurrent caller gets Busy at once instead of queuing on the mutex. The
        // finally block resets the flag even after the non-local returns inside withLock.
        if (!busy.compareAndSet(false, true)) return UpdateCheckResult.Busy
        return try {
            mutex.withLock {
                // This runs before the comparison, so an install finished since the last check
                // clears its pending keys and cached APK first.
                finalizePendingInstall(context)
                val remote = fetchRemoteVersionInfo() ?: return UpdateCheckResult.Failed
                // The manifest carries the version as a string. "42 " gives 42, while "1.2" or ""
                // gives 0, which the next check turns into Failed.
                val remoteCode = remote.version.trim().toIntOrNull()?.toLong() ?: 0L
                val apkUrl = remote.url.trim()
                if (remoteCode <= 0L || apkUrl.isBlank()) {
                    logMessage("Skip update: invalid remote version/url version='${remote.version}'")
                    return UpdateCheckResult.Failed
                }
                val installedCode = AppVersionHelper.getVersionCode(context)
                logMessage("version_code check | remote=$remoteCode installed=$installedCode")

                // An equal or older remote code, for example remote 41 with 42 installed, clears
                // the ready flag and deletes any leftover APK.
                if (remoteCode <= installedCode) {
                    clearPendingUpdate(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
                    getApkFile(context).takeIf { it.exists() }?.delete()
                    return UpdateCheckResult.UpToDate
                }

                // Saving the URL here lets applyUpdate skip a second manifest fetch.
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
                    putString(KEY_PENDING_URL, apkUrl)
                    putLong(KEY_PENDING_REMOTE_VERSION_CODE, remoteCode)
                }
                UpdateCheckResult.Available(
                    AvailableUpdate(
                        message = context.getString(R.string.app_update_available_message, remoteCode.toString()),
                        remoteVersionCode = remoteCode,
                    ),
                )
            }
        } catch (e: Exception) {
            logMessage("checkForUpdate failed: ${e.message}")
            UpdateCheckResult.Failed
        } finally {
            busy.set(false)
        }
    }

    override suspend fun applyUpdate(activity: Activity, update: AvailableUpdate): UpdateApplyResult {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The manifest is fetched again only when no pending URL was stored.
        val apkUrl = prefs.getString(KEY_PENDING_URL, "").orEmpty()
            .ifBlank { fetchRemoteVersionInfo()?.url?.trim().orEmpty() }
        if (apkUrl.isBlank()) return UpdateApplyResult.Failed

        // The old file and the ready flag are dropped before downloading, so a failed download
        // leaves nothing marked ready.
        getApkFile(activity).takeIf { it.exists() }?.delete()
        clearPendingUpdate(prefs)

        // Google Drive share links are rewritten to a direct download URL
        val driveFileId = if (
            apkUrl.contains("drive.google.com", ignoreCase = true) ||
            apkUrl.contains("drive.usercontent.google.com", ignoreCase = true)
        ) {
            // The patterns are tried in order. ".../uc?id=ABC&x=1" yields ABC from the first, and
            // ".../file/d/ABC/view" yields ABC from the second. If neither matches, the id is null
            // and the URL is used unchanged.
            listOf(
                Regex("[?&]id=([^&]+)"),
                Regex("/file/d/([^/?]+)"),
            ).firstNotNullOfOrNull { regex ->
                regex.find(apkUrl)?.groupValues?.get(1)?.trim()?.takeIf { it.isNotEmpty() }
            }
        } else {
            null
        }

        val downloadUrl = if (driveFileId != null) {
            "$driveDownloadUrl?id=$driveFileId&export=download&confirm=t"
        } else {
            apkUrl
        }

        val apkFile = withContext(Dispatchers.IO) {
            try {
                val request = Request.Builder()
                    .url(downloadUrl)
                    .header("User-Agent", "Mozilla/5.0")
                    .header("Cache-Control", "no-cache, no-store, must-revalidate")
                    .header("Pragma", "no-cache")
                    .get()
                    .build()
                // A non-2xx status, a missing body or any exception gives null, which the elvis
                // below turns into Failed.
                httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    val body = response.body ?: return@use null
                    val file = getApkFile(activity)
                    file.parentFile?.mkdirs()
                    if (file.exists()) file.delete()
                    // The whole body is streamed to disk first and only then checked, so any
                    // response is written before validation.
                    file.outputStream().use { output -> body.byteStream().use { input -> input.copyTo(output) } }
                    // A body under 1024 bytes or without the ZIP signature, such as an HTML page,
                    // is deleted here.
                    if (!isValidApk(file)) {
                        file.delete()
                        return@use null
                    }
                    file
                }
            } catch (e: Exception) {
                logMessage("downloadApk error: ${e.message}")
                null
            }
        } ?: return UpdateApplyResult.Failed

        // The version code comes from the passed update, not from the stored pending code.
        prefs.edit {
            putBoolean(KEY_APK_READY, true)
            putLong(KEY_DOWNLOADED_VERSION_CODE, update.remoteVersionCode)
            putString(KEY_DOWNLOADED_URL, apkUrl)
        }
        logMessage("APK ready: ${apkFile.absolutePath} (${apkFile.length()} bytes)")
        // The Toast is posted on the main dispatcher because this suspend function may be running
        // elsewhere.
        withContext(Dispatchers.Main) {
            Toast.makeText(activity, R.string.app_update_downloaded, Toast.LENGTH_LONG).show()
        }
        return UpdateApplyResult.Downloaded
    }

    /**
     * No result is returned; every rejected case just returns, and most of them also delete the
     * file and clear the ready flag.
     */
    override fun installDownloadedApk(activity: Activity, startIntent: (Intent) -> Unit) {
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.getBoolean(KEY_APK_READY, false)) return

        // On API 26 and later, without permission to install unknown apps, this opens that
        // settings page for this package and stops. The caller has to invoke the method again
        // afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()
        ) {
            val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${activity.packageName}")
            }
            startIntent(settingsIntent)
            return
        }

        val apkFile = getApkFile(activity)
        // The file is checked again because it sits in the cache directory and may have changed
        // since applyUpdate.
        if (!apkFile.exists() || !isValidApk(apkFile)) {
            clearPendingUpdate(prefs)
            apkFile.delete()
            logMessage("Install skipped: APK missing/invalid")
            return
        }

        val apkMeta = readApkMeta(activity, apkFile)
        // An archive that cannot be parsed, or that declares a different package name, is deleted
        // and never installed.
        if (apkMeta == null || apkMeta.packageName != activity.packageName) {
            clearPendingUpdate(prefs)
            apkFile.delete()
            logMessage("Install blocked: package mismatch ${apkMeta?.packageName}")
            return
        }

        val downloadedVersionCode = prefs.getLong(KEY_DOWNLOADED_VERSION_CODE, 0L)
        val installedCode = AppVersionHelper.getVersionCode(activity)
        // A missing or non-positive stored code, or one not above the installed code, discards the
        // download.
        if (downloadedVersionCode <= 0L || downloadedVersionCode <= installedCode) {
            clearPendingUpdate(prefs)
            apkFile.delete()
            return
        }

        // These keys are written before the installer starts, so finalizePendingInstall can later
        // see whether the installed code rose.
        prefs.edit {
            putLong(KEY_PENDING_INSTALL_VERSION_CODE, downloadedVersionCode)
            putLong(KEY_LAST_INSTALLED_VERSION_CODE, installedCode)
        }

        // The authority is the package name plus ".fileprovider". This call sits outside the try
        // below.
        val apkUri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            apkFile,
        )
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            activity.startActivity(installIntent)
            // The ready flag is cleared only after startActivity returns. If it throws, the flag
            // stays set and a later call can retry.
            prefs.edit { putBoolean(KEY_APK_READY, false) }
            Toast.makeText(activity, R.string.app_update_installing, Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            logMessage("Install intent failed: ${e.message}")
        }
    }

    private suspend fun fetchRemoteVersionInfo(): RemoteVersionInfo? = withContext(Dispatchers.IO) {
        try {
            // The millisecond query value makes every manifest URL distinct, for example "?t="
            // followed by the current time.
            val timestamp = System.currentTimeMillis()
            val url = "$versionManifestUrl?t=$timestamp"
            logMessage("Fetch version JSON | $url")
            val request = Request.Builder()
                .url(url)
                .header("Cache-Control", "no-cache, no-store, must-revalidate")
                .header("Pragma", "no-cache")
                .get()
                .build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val json = response.body?.string().orEmpty()
                logMessage("Version JSON body=$json")
                // An empty body makes Gson return null, so the caller sees the same null as on an
                // HTTP or network failure.
                gson.fromJson(json, RemoteVersionInfo::class.java)
            }
        } catch (e: Exception) {
            logMessage("fetchRemoteVersionInfo: ${e.message}")
            null
        }
    }

    private data class RemoteVersionInfo(
        @SerializedName("version") val version: String,
        @SerializedName("url") val url: String,
    )

    private data class ApkMeta(
        val packageName: String,
        val versionCode: Long,
    )

    /**
     * PREFS, KEY_APK_READY and KEY_PENDING_URL are public. The other keys are read and written
     * only inside this class.
     */
    companion object {
        const val PREFS = "app_prefs"
        const val KEY_APK_READY = "apk_update_ready"
        private const val KEY_DOWNLOADED_URL = "downloaded_apk_url"
        private const val KEY_DOWNLOADED_VERSION_CODE = "downloaded_remote_version_code"
        private const val KEY_PENDING_INSTALL_VERSION_CODE = "pending_install_version_code"
        private const val KEY_LAST_INSTALLED_VERSION_CODE = "last_installed_version_code"
        private const val KEY_PENDING_REMOTE_VERSION_CODE = "pending_remote_version_code"
        const val KEY_PENDING_URL = "pending_remote_apk_url"

        // Each server address reads one system property, so a test can point it at a local server.
        val versionManifestUrl: String
            get() = System.getProperty("myassistant.update.manifest_url", "https://updates.example/assitant-version.json")
        val driveDownloadUrl: String
            get() = System.getProperty("myassistant.update.drive_download_url", "https://drive.usercontent.google.com/download")

        /**
         * There is one fixed path, so each download replaces the previous file.
         */
        fun getApkFile(context: Context): File =
            File(File(context.cacheDir, "updates"), "MyAssistant-update.apk")

        /**
         * Pending state is cleared only when the installed code is above the code recorded before
         * the installer launched. For example, with 41 recorded, finding 42 installed clears it,
         * while still finding 41 leaves it for the next check.
         */
        fun finalizePendingInstall(context: Context) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val pendingVersion = prefs.getLong(KEY_PENDING_INSTALL_VERSION_CODE, 0L)
            if (pendingVersion <= 0L) return

            val installedAfter = AppVersionHelper.getVersionCode(context)
            val installedBefore = prefs.getLong(KEY_LAST_INSTALLED_VERSION_CODE, -1L)
            if (installedBefore < 0L || installedAfter <= installedBefore) return

            prefs.edit {
                putLong(KEY_PENDING_INSTALL_VERSION_CODE, 0L)
                putLong(KEY_LAST_INSTALLED_VERSION_CODE, installedAfter)
                remove(KEY_PENDING_URL)
                remove(KEY_PENDING_REMOTE_VERSION_CODE)
            }
            getApkFile(context).takeIf { it.exists() }?.delete()
            logMessage("Update installed — versionCode=$installedAfter")
        }

        /**
         * Only the ready flag and the downloaded code are cleared; the pending URL and the
         * install-tracking keys stay.
         */
        private fun clearPendingUpdate(prefs: SharedPreferences) {
            prefs.edit {
                putBoolean(KEY_APK_READY, false)
                remove(KEY_DOWNLOADED_VERSION_CODE)
            }
        }

        // An APK is a ZIP archive, so it must start with the "PK" signature
        private fun isValidApk(file: File): Boolean {
            // The 1024-byte floor rejects tiny error bodies. Four bytes are read, but only the
            // first two are compared, and a short read counts as invalid.
            if (!file.exists() || file.length() < 1024L) return false
            return file.inputStream().use { input ->
                val magic = ByteArray(4)
                input.read(magic) == 4 && magic[0] == 0x50.toByte() && magic[1] == 0x4B.toByte()
            }
        }

        private fun readApkMeta(context: Context, apkFile: File): ApkMeta? {
            return try {
                // API 33 and later take a PackageInfoFlags object; older levels use the deprecated
                // int-flags overload.
                val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.packageManager.getPackageArchiveInfo(
                        apkFile.absolutePath,
                        PackageManager.PackageInfoFlags.of(0),
                    )
                } else {
                    @Suppress("DEPRECATION")
                    context.packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0)
                }
                // When the archive cannot be parsed, info is null and so is the result, which the
                // caller treats as a mismatch.
                info?.let { ApkMeta(it.packageName.orEmpty(), it.longVersionCode) }
            } catch (e: Exception) {
                logMessage("readApkMeta error: ${e.message}")
                null
            }
        }

        /**
         * Each message goes to Logcat and to the app's own Logger under the same tag.
         */
        fun logMessage(message: String) {
            Log.i("StandaloneApkUpdate", message)
            Logger.logMessage("StandaloneApkUpdate", message)
        }
    }
}
