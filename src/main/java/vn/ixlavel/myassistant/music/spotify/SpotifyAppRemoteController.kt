package vn.ixlavel.myassistant.music.spotify

import android.content.Context
import com.spotify.android.appremote.api.ConnectionParams
import com.spotify.android.appremote.api.Connector
import com.spotify.android.appremote.api.SpotifyAppRemote
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import vn.ixlavel.myassistant.R

/** Plays Spotify URIs in the installed Spotify app through App Remote. */
class SpotifyAppRemoteController(private val context: Context) {
    private var appRemote: SpotifyAppRemote? = null

    /** Makes sure the user let this app control Spotify, connects once, then plays [uri]. */
    suspend fun play(uri: String): Result<Unit> {
        SpotifyUserAuth.ensureAuthorized(context).onFailure { return Result.failure(it) }
        val remote = connect().getOrElse { return Result.failure(it) }
        return suspendCancellableCoroutine { cont ->
            remote.playerApi.play(uri)
                .setResultCallback { if (cont.isActive) cont.resume(Result.success(Unit)) }
                .setErrorCallback { e -> if (cont.isActive) cont.resume(Result.failure(e)) }
        }
    }

    private suspend fun connect(): Result<SpotifyAppRemote> {
        appRemote?.takeIf { it.isConnected }?.let { return Result.success(it) }
        val params = ConnectionParams.Builder(context.getString(R.string.spotify_client_id))
            .setRedirectUri(context.getString(R.string.spotify_redirect_uri))
            .showAuthView(true)
            .build()
        return suspendCancellableCoroutine { cont ->
            SpotifyAppRemote.connect(context.applicationContext, params, object : Connector.ConnectionListener {
                override fun onConnected(spotifyAppRemote: SpotifyAppRemote) {
                    appRemote = spotifyAppRemote
                    SpotifyDebugLog.logInfo(context, "AppRemote", "connected")
                    if (cont.isActive) cont.resume(Result.success(spotifyAppRemote))
                }

                override fun onFailure(throwable: Throwable) {
                    SpotifyDebugLog.logError(context, "AppRemote", "connect failed", throwable)
                    if (cont.isActive) cont.resume(Result.failure(throwable))
                }
            })
        }
    }
}
