package vn.ixlavel.myassistant.music.spotify

import android.content.Context
import android.util.Log
import vn.ixlavel.myassistant.Logger

/** Spotify trace: every line goes through the app Logger under "Spotify/<tag>". */
object SpotifyDebugLog {
    fun log(context: Context, tag: String, message: String) {
        Logger.log(context, "Spotify/$tag", message)
    }

    fun logInfo(context: Context, tag: String, message: String) = log(context, tag, message)

    fun logWarning(context: Context, tag: String, message: String) = log(context, tag, "WARN $message")

    fun logError(context: Context, tag: String, message: String, error: Throwable?) {
        log(context, tag, "ERROR $message${error?.let { ": ${it.message}" } ?: ""}")
        if (error != null) Log.e("Spotify/$tag", message, error)
    }
}
