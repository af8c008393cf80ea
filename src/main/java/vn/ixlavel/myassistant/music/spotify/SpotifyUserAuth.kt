/*
 * Makes sure the user has granted Spotify access, starting the login activity when needed.
 * ensureAuthorized runs under a mutex and returns at once if a stored flag says access was already
 * given, unless a re-auth is forced. Otherwise it publishes a fresh deferred in pendingAuth,
 * launches SpotifyAuthActivity, and waits up to 120 seconds for the login flow to complete that
 * deferred.
 */
package vn.ixlavel.myassistant.music.spotify

import android.content.Context
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

object SpotifyUserAuth {
    /**
     * Serializes ensureAuthorized, so a second caller waits for the first to finish and then
     * re-reads the stored flag.
     */
    private val authMutex = Mutex()

    /** Kết quả cấp quyền đang chờ; được hoàn tất từ luồng đăng nhập Spotify. */
    val pendingAuth = AtomicReference<CompletableDeferred<Result<Unit>>?>(null)

    suspend fun ensureAuthorized(context: Context, forceReauth: Boolean = false): Result<Unit> =
        authMutex.withLock {
            val prefs = context.getSharedPreferences("spotify_auth", Context.MODE_PRIVATE)
            val alreadyAuthorized = prefs.getBoolean("user_authorized", false)
            SpotifyDebugLog.logInfo(
                context,
                "UserAuth",
                "ensureAuthorized force=$forceReauth already=$alreadyAuthorized",
            )
            if (!forceReauth && alreadyAuthorized) {
                return@withLock Result.success(Unit)
            }

            val appContext = context.applicationContext
            val deferred = CompletableDeferred<Result<Unit>>()
            // The deferred is published before the activity starts, so the login flow can find and
            // complete it.
            pendingAuth.set(deferred)
            try {
                SpotifyAuthActivity.launch(appContext)
                // 120_000 ms is 120 seconds. The result passed to the deferred is returned as-is.
                withTimeout(120_000L) {
                    deferred.await()
                }
            } catch (e: TimeoutCancellationException) {
                // Clears pendingAuth only if it still holds this attempt's deferred, so a value
                // set by a newer attempt is left in place.
                while (!pendingAuth.compareAndSet(deferred, null)) {
                    if (pendingAuth.get() != deferred) break
                }
                SpotifyDebugLog.logError(context, "UserAuth", "auth timeout sau 120s", e)
                Result.failure(
                    Exception(
                        "Hết thời gian chờ cấp quyền Spotify. " +
                            "Hãy mở app Spotify, đăng nhập, rồi thử lại.",
                    ),
                )
            } catch (e: Exception) {
                // This handler sees only non-timeout exceptions, because the
                // TimeoutCancellationException handler above comes first.
                while (!pendingAuth.compareAndSet(deferred, null)) {
                    if (pendingAuth.get() != deferred) break
                }
                // A cancelled caller is cancelled, not failed.
                if (e is CancellationException) throw e
                SpotifyDebugLog.logError(context, "UserAuth", "ensureAuthorized failed", e)
                Result.failure(e)
            }
        }
}
