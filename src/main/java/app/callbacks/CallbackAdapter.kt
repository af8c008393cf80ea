/*
 * Routes callbacks from several libraries through one class. Each implemented interface casts
 * target to the type its callback needs and forwards to it, so target must match the interface the
 * instance is registered as, or a ClassCastException follows. Only invoke gives different results
 * for different tags, choosing among three player events. The secondary constructors drop their
 * extra arguments and keep only target and tag.
 */
package app.callbacks

import android.content.Context
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.Consumer
import androidx.media3.common.util.ListenerSet
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.MediaMetricsListener
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.extractor.BinarySearchSeeker
import androidx.media3.extractor.CeaUtil
import androidx.media3.extractor.FlacStreamMetadata
import androidx.media3.extractor.text.CuesWithTiming
import androidx.media3.extractor.ts.SeiReader
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.common.collect.ImmutableList
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.AppCheckToken
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.internal.InternalAuthProvider
import com.google.firebase.components.ComponentContainer
import com.google.firebase.components.ComponentFactory
import com.google.firebase.components.Qualified
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.heartbeatinfo.DefaultHeartBeatController
import com.google.firebase.heartbeatinfo.HeartBeatConsumer
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.google.firebase.platforminfo.UserAgentPublisher
import com.google.gson.internal.ConstructorConstructor
import com.google.gson.internal.ObjectConstructor
import com.spotify.android.appremote.api.Connector
import com.spotify.protocol.client.ErrorCallback
import com.spotify.sdk.android.auth.AuthorizationClient
import com.spotify.sdk.android.auth.AuthorizationResponse
import java.io.IOException
import java.lang.reflect.Constructor
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import okhttp3.Call
import okhttp3.EventListener
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.select.NodeFilter
import org.jsoup.select.NodeVisitor
import payment.CreateOrderFailureListener
import vn.ixlavel.myassistant.music.spotify.SpotifyAccessStore
import vn.ixlavel.myassistant.music.spotify.SpotifyAuthActivity
import vn.ixlavel.myassistant.music.spotify.SpotifyDebugLog

/** Shared callback whose behaviour is selected by [tag]; [target] is the object the selected behaviour acts on. */
class CallbackAdapter(
    val target: Any?,
    val tag: Int,
) : ListenerSet.Event<Any?>,
    OnFailureListener,
    ErrorCallback,
    OnSuccessListener<Any?>,
    ActivityResultCallback<Any?>,
    Consumer<Any?>,
    EventListener.Factory {

    /**
     * Load-event callbacks keep only the media load data, with tag 5; time, info, error and the
     * cancel flag are dropped.
     */
    constructor(
        time: AnalyticsListener.EventTime?,
        info: LoadEventInfo?,
        mediaLoadData: MediaLoadData?,
        error: IOException?,
        wasCanceled: Boolean,
    ) : this(mediaLoadData, 5)

    /**
     * Drops the event time, so the instance behaves exactly like one built from target and tag.
     */
    constructor(time: AnalyticsListener.EventTime?, target: Any?, tag: Int) : this(target, tag)

    /**
     * Adds each cue batch to the builder held in target; a value that is not CuesWithTiming makes
     * the cast throw.
     */
    override fun accept(o: Any) {
        (target as ImmutableList.Builder<Any?>).add(o as CuesWithTiming)
    }

    /**
     * Logs the result code and whether an Intent came back, then hands the parsed response to the
     * SpotifyAuthActivity held in target.
     */
    override fun onActivityResult(o: Any?) {
        val result = o as ActivityResult
        val activity = target as SpotifyAuthActivity
        val data = result.data
        val hasData = data != null
        val resultCode = result.resultCode
        SpotifyDebugLog.log(activity, "AuthActivity", "onResult resultCode=$resultCode data=$hasData")
        // The !! below throws NullPointerException if getResponse returns null, so
        // handleAuthResponse then never runs.
        val response: AuthorizationResponse? = AuthorizationClient.getResponse(resultCode, data)
        activity.handleAuthResponse(response!!)
    }

    /**
     * Every call receives the same listener instance taken from target; the call argument itself
     * is never read.
     */
    override fun create(call: Call): EventListener = target as EventListener

    /**
     * For tags 0 to 2 the listener must be a Player.Listener and target the matching event value;
     * with tag 1, for example, target must be a Metadata that onMetadata receives.
     */
    override fun invoke(listener: Any) {
        // Tags 0 to 2 pick the event; any other tag does nothing.
        when (tag) {
            0 -> (listener as Player.Listener).onCues(target as CueGroup)
            1 -> (listener as Player.Listener).onMetadata(target as Metadata)
            2 -> (listener as Player.Listener).onVideoSizeChanged(target as VideoSize)
        }
    }

    /**
     * Forwards the connection error unchanged to the Connector.ConnectionListener held in target.
     */
    override fun onError(e: Throwable) {
        (target as Connector.ConnectionListener).onFailure(e)
    }

    override fun onFailure(e: Exception) {
        // Every tag handles the Spotify config load failure.
        when (tag) {
            else -> {
                // The flag is cleared before the warning and the callback, so it is already false
                // whatever the callback does.
                SpotifyAccessStore.fetchInProgress.set(false)
                Log.w("SpotifyAccessStore", "load configs/assistant failed: " + e.message, e)
                // A null target is allowed: the safe call then skips the callback, leaving only
                // the flag reset and the warning.
                val callback = target as (() -> Unit)?
                callback?.invoke()
            }
        }
    }

    /**
     * Both branches pass the result unchanged to the function in target, so tag 15 and any other
     * tag behave the same, and a null result is passed on as null.
     */
    override fun onSuccess(o: Any?) {
        when (tag) {
            15 -> (target as (Any?) -> Any?).invoke(o)
            else -> (target as (Any?) -> Any?).invoke(o)
        }
    }
}
