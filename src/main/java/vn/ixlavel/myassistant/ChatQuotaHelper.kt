/*
 * Caches the user's chat quota with the elapsedRealtime time it was stored, and merges concurrent
 * requests into one load. fetchQuota answers from a cache under 60 s old, or else queues the
 * callback and starts a load only if none is running. loadQuota finds an email and reads
 * users/<email> from Firestore. On failure or with no email, it publishes null. publishQuota
 * stores the result, clears the loading flag and runs every queued callback. updateBalance
 * rewrites the cache from a reported balance without loading.
 */
package vn.ixlavel.myassistant

import android.content.Context
import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/**
 * Public app-wide quota cache + loader.
 */
object ChatQuotaHelper {
    @Volatile @JvmField var cachedQuota: Pair<Long, ChatQuotaInfo?>? = null
    /**
     * Read and written under the quotaCallbacks lock. It is true from the first queued fetch until
     * publishQuota.
     */
    var quotaLoading: Boolean = false
    val quotaCallbacks = mutableListOf<((ChatQuotaInfo?) -> Unit)>()

    @JvmStatic fun publishQuota(result: ChatQuotaInfo?) {
        // Null results are cached too, so after a failed load, callers get null for 60 s unless
        // they force a fresh load.
        cachedQuota = android.os.SystemClock.elapsedRealtime() to result
        // Callbacks are copied and cleared under the lock, then run outside it, so a callback can
        // call fetchQuota again without changing the list being iterated.
        val callbacks = synchronized(quotaCallbacks) {
            quotaLoading = false
            quotaCallbacks.toList().also { quotaCallbacks.clear() }
        }
        callbacks.forEach { it.invoke(result) }
    }

    /**
     * Answers from the cache while it is under 60 s old (unless forceFresh); otherwise queues the
     * callback for the next publishQuota and starts one load if none is running.
     */
    fun fetchQuota(context: Context, forceFresh: Boolean, callback: (ChatQuotaInfo?) -> Unit) {
        val cached = cachedQuota
        if (!forceFresh && cached != null && android.os.SystemClock.elapsedRealtime() - cached.first < 60_000L) {
            callback(cached.second)
            return
        }
        val startLoad = synchronized(quotaCallbacks) {
            quotaCallbacks.add(callback)
            (!quotaLoading).also { quotaLoading = true }
        }
        if (startLoad) loadQuota(context)
    }

    fun loadQuota(context: Context) {
        // The email comes from the Firebase user first, then the last Google account, then the
        // stored USER_EMAIL, each trimmed and lowercased.
        var userEmail = (FirebaseAuth.getInstance().currentUser?.email ?: "").trim().lowercase()
        if (userEmail.isBlank()) {
            userEmail = (GoogleSignIn.getLastSignedInAccount(context)?.email ?: "").trim().lowercase()
            if (userEmail.isBlank()) {
                userEmail = AppPreferences(context).preferences.getString("USER_EMAIL", "").toString().trim().lowercase()
            }
        }
        if (userEmail.isBlank()) {
            Log.w("ChatQuotaHelper", "load chat quota skipped: no user email")
            publishQuota(null)
            return
        }
        // The email is used as the Firestore document ID, which sign-in writes lowercased.
        FirebaseFirestore.getInstance()
            .collection("users")
            .document(userEmail)
            .get()
            .addOnSuccessListener(MultiCallbackListener(ChatQuotaCheck(userEmail), 7))
            .addOnFailureListener {
                Log.w("ChatQuotaHelper", "load chat quota failed", it)
                // Failure still publishes null, so queued callbacks are answered and quotaLoading
                // is reset.
                publishQuota(null)
            }
    }

    @JvmStatic fun updateBalance(remainingBalance: Int, existing: ChatQuotaInfo?): ChatQuotaInfo {
        // A negative balance means premium: it is stored as -1, and hasPurchased is kept, or true
        // when nothing was cached. Otherwise premium is kept, and hasPurchased becomes true if it
        // already was or the account is premium. For example, existing (5,false,false) with 4
        // gives (4,false,false).
        val updated = if (remainingBalance < 0) {
            ChatQuotaInfo(-1, true, (existing ?: ChatQuotaInfo(0, true, true)).hasPurchased)
        } else {
            val base = existing ?: ChatQuotaInfo(remainingBalance, false, false)
            ChatQuotaInfo(
                remainingBalance,
                base.isPremium,
                base.hasPurchased || base.isPremium,
            )
        }
        cachedQuota = android.os.SystemClock.elapsedRealtime() to updated
        return updated
    }
}
