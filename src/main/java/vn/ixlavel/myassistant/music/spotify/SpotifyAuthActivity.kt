package vn.ixlavel.myassistant.music.spotify

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import app.callbacks.CallbackAdapter
import com.spotify.sdk.android.auth.AuthorizationClient
import com.spotify.sdk.android.auth.AuthorizationRequest
import com.spotify.sdk.android.auth.AuthorizationResponse
import vn.ixlavel.myassistant.R

/**
 * Asks the user to let this app control Spotify, then completes SpotifyUserAuth.pendingAuth and
 * remembers the grant in "spotify_auth"/user_authorized.
 */
class SpotifyAuthActivity : ComponentActivity() {
    @Suppress("UNCHECKED_CAST")
    private val authLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        CallbackAdapter(this, 0) as ActivityResultCallback<ActivityResult>,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a recreation the launcher still delivers the pending result.
        if (savedInstanceState != null) return
        val clientId = getString(R.string.spotify_client_id)
        // The app registration belongs to the build; without it there is nothing to ask.
        if (clientId.isBlank()) {
            SpotifyUserAuth.pendingAuth.getAndSet(null)?.complete(Result.failure(Exception("Spotify client id is not set")))
            finish()
            return
        }
        val request = AuthorizationRequest.Builder(
            clientId,
            AuthorizationResponse.Type.TOKEN,
            getString(R.string.spotify_redirect_uri),
        ).setScopes(arrayOf("app-remote-control")).build()
        SpotifyDebugLog.logInfo(this, "AuthActivity", "launch login")
        authLauncher.launch(AuthorizationClient.createLoginActivityIntent(this, request))
    }

    fun handleAuthResponse(response: AuthorizationResponse) {
        val result = when (response.type) {
            AuthorizationResponse.Type.TOKEN, AuthorizationResponse.Type.CODE -> {
                getSharedPreferences("spotify_auth", Context.MODE_PRIVATE).edit()
                    .putBoolean("user_authorized", true).apply()
                Result.success(Unit)
            }
            else -> Result.failure(Exception("Spotify authorization: ${response.error ?: response.type}"))
        }
        SpotifyDebugLog.logInfo(this, "AuthActivity", "response ${response.type} ok=${result.isSuccess}")
        SpotifyUserAuth.pendingAuth.getAndSet(null)?.complete(result)
        finish()
    }

    companion object {
        fun launch(context: Context) {
            context.startActivity(
                Intent(context, SpotifyAuthActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
