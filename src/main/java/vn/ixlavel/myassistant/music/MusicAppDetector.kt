package vn.ixlavel.myassistant.music

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import vn.ixlavel.myassistant.music.spotify.SpotifyAccessStore

/**
 * Kiểm tra app nào có cài trên máy; thiếu thì mở Play Store (hoặc trang web Play Store nếu không mở được).
 */
object MusicAppDetector {

    // Hành động: đọc dữ liệu; Tham số: context; Trả về: true/false đã cài.
    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return try {
            // API 33 and above take a PackageInfoFlags object; older releases only have the
            // deprecated int-flags overload.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(packageName, 0)
            }
            // Reaching this line means the lookup found the package. Only NameNotFoundException
            // counts as "not installed"; any other exception propagates to the caller.
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    // Hành động: đọc dữ liệu; Tham số: context, source; Trả về: true nếu source cần app đã cài.
    fun isSourceAvailable(context: Context, source: MusicSource): Boolean {
        return when (source) {
            MusicSource.LOCAL -> true
            MusicSource.YOUTUBE -> isPackageInstalled(context, "com.google.android.youtube")
            MusicSource.SPOTIFY -> {
                val installed = isPackageInstalled(context, "com.spotify.music")
                // Spotify counts as available only when it is installed and the signed-in email is
                // on the stored allow list.
                installed && isSpotifyAllowed(context)
            }
        }
    }

    // Hành động: đối chiếu email đăng nhập với danh sách Spotify được phép đã lưu; Tham số: context; Trả về: true nếu được phép.
    fun isSpotifyAllowed(context: Context): Boolean {
        val firebaseEmail = FirebaseAuth.getInstance().currentUser?.email?.trim().orEmpty()
        // The email comes from the first non-blank source: the Firebase user, then the last Google
        // sign-in, then the saved USER_EMAIL. It is trimmed and lowercased.
        val email = when {
            firebaseEmail.isNotBlank() -> firebaseEmail.lowercase()
            else -> {
                val googleAccount = GoogleSignIn.getLastSignedInAccount(context)
                val googleEmail = googleAccount?.email?.trim().orEmpty()
                when {
                    googleEmail.isNotBlank() -> googleEmail.lowercase()
                    else -> vn.ixlavel.myassistant.AppPreferences(context)
                        .preferences
                        .getString("USER_EMAIL", "")
                        .toString()
                        .trim()
                        .lowercase()
                }
            }
        }
        // With no email at all, access is denied before the allow list is read.
        if (email.isBlank()) {
            Log.d("SpotifyAccessStore", "denied: no signed-in email")
            return false
        }

        val allowedRaw = context
            .getSharedPreferences("spotify_access", Context.MODE_PRIVATE)
            .getString("allowed_emails", "")
            .orEmpty()
        val allowedEmails = if (allowedRaw.isBlank()) {
            emptyList()
        } else {
            // The list is comma-separated and blank entries are dropped, so " a , ,b" becomes
            // ["a", "b"].
            allowedRaw.split(',').map { it.trim() }.filter { it.isNotEmpty() }
        }
        val hasCache = context
            .getSharedPreferences("spotify_access", Context.MODE_PRIVATE)
            .getBoolean("has_cache", false)
        // Until an allow list has been cached, a refresh is started with a null callback and this
        // call always denies, whatever the refresh returns.
        if (!hasCache) {
            SpotifyAccessStore.refreshAllowedEmails(context, null)
            Log.d("SpotifyAccessStore", "denied: no whitelist cache yet email=$email")
            return false
        }
        // Matching ignores case, so stored entries with capital letters still match the lowercased
        // email.
        val allowed = allowedEmails.any { it.equals(email, ignoreCase = true) }
        Log.d("SpotifyAccessStore", "email=$email allowed=$allowed (listSize=${allowedEmails.size})")
        return allowed
    }

    // Hành động: mở cửa hàng cài app; Tham số: context, source; không trả về.
    fun openInStore(context: Context, source: MusicSource) {
        val packageName = when (source) {
            // LOCAL needs no app, so nothing is opened.
            MusicSource.LOCAL -> return
            MusicSource.YOUTUBE -> "com.google.android.youtube"
            MusicSource.SPOTIFY -> "com.spotify.music"
        }
        val marketIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
        // NEW_TASK lets this start from a non-Activity context.
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(marketIntent)
        } catch (e: android.content.ActivityNotFoundException) {
            val webIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            )
            webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(webIntent)
        }
    }

    // Hành động: đọc dữ liệu; Tham số: activity; Trả về: danh sách nguồn cần cài (chưa cài).
    fun getMissingSources(activity: Activity): List<MusicSource> {
        val missing = mutableListOf<MusicSource>()
        if (!isPackageInstalled(activity, "com.google.android.youtube")) {
            missing.add(MusicSource.YOUTUBE)
        }
        // Spotify is reported as missing only for allowed users. YouTube is always checked.
        if (isSpotifyAllowed(activity) && !isPackageInstalled(activity, "com.spotify.music")) {
            missing.add(MusicSource.SPOTIFY)
        }
        return missing
    }
}
