package vn.ixlavel.myassistant.music.spotify

import android.content.Context
import app.callbacks.CallbackAdapter
import app.dao.MixedCallback
import com.google.firebase.firestore.FirebaseFirestore
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The allow-list of emails that may use Spotify, read from Firestore configs/assistant and cached
 * in the "spotify_access" preferences that MusicAppDetector reads.
 */
object SpotifyAccessStore {
    /** Set while a load runs, so only one load runs at a time; both load listeners clear it. */
    val fetchInProgress = AtomicBoolean(false)

    fun refreshAllowedEmails(context: Context, callback: (() -> Unit)?) {
        if (!fetchInProgress.compareAndSet(false, true)) return
        val appContext = context.applicationContext
        FirebaseFirestore.getInstance().collection("configs").document("assistant").get()
            .addOnSuccessListener { doc -> MixedCallback(3, appContext, callback).invoke(doc) }
            .addOnFailureListener(CallbackAdapter(callback, 0))
    }

    fun saveAllowedEmails(context: Context, emails: List<String>) {
        context.getSharedPreferences("spotify_access", Context.MODE_PRIVATE).edit()
            .putString("allowed_emails", emails.joinToString(","))
            .putBoolean("has_cache", true)
            .apply()
    }

    /** Accepts a list of emails or one string of emails split by commas, semicolons or spaces. */
    fun normalizeEmails(raw: Any?): List<String> {
        val parts = when (raw) {
            is Collection<*> -> raw.mapNotNull { it?.toString() }
            is String -> raw.split(',', ';', ' ', '\n')
            else -> emptyList()
        }
        return parts.map { it.trim().lowercase() }.filter { it.isNotEmpty() }.distinct()
    }
}
