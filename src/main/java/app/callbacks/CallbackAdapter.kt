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
import androidx.media3.container.ReorderingSeiMessageQueue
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
import appcheck.AppCheckTokenMapper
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
import com.google.firebase.appcheck.internal.DefaultFirebaseAppCheck
import com.google.firebase.appcheck.internal.DefaultTokenRefresher
import com.google.firebase.appcheck.interop.InteropAppCheckTokenProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.internal.InternalAuthProvider
import com.google.firebase.components.ComponentContainer
import com.google.firebase.components.ComponentFactory
import com.google.firebase.components.Qualified
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.auth.FirebaseAppCheckTokenProvider
import com.google.firebase.firestore.auth.FirebaseAuthCredentialsProvider
import com.google.firebase.firestore.core.Transaction
import com.google.firebase.functions.FirebaseContextProvider
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallOptions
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
import continuations.ResultContinuation
import handlers.ResultHandler
import handlers.SuccessHandler
import java.io.IOException
import java.lang.reflect.Constructor
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.tasks.a
import listeners.FailureCallback
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.internal.Util
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.select.NodeFilter
import org.jsoup.select.NodeVisitor
import payment.WhenAllContinuation
import vn.ixlavel.myassistant.music.spotify.SpotifyAccessStore
import vn.ixlavel.myassistant.music.spotify.SpotifyAuthActivity
import vn.ixlavel.myassistant.music.spotify.SpotifyDebugLog

/** Shared callback whose behaviour is selected by [tag]; [target] is the object the selected behaviour acts on. */
class CallbackAdapter(
    val target: Any?,
    val tag: Int,
) : ListenerSet.Event<Any?>,
    SuccessContinuation<Any?, Any?>,
    OnFailureListener,
    Deferred.DeferredHandler<Any?>,
    Continuation<Any?, Any?>,
    ObjectConstructor<Any?>,
    ErrorCallback,
    OnSuccessListener<Any?>,
    ActivityResultCallback<Any?>,
    OnCompleteListener<Any?>,
    ComponentFactory<Any?>,
    BinarySearchSeeker.SeekTimestampConverter,
    NodeVisitor,
    NodeFilter,
    Consumer<Any?>,
    ReorderingSeiMessageQueue.SeiConsumer,
    EventListener.Factory {

    /**
     * Load-event callbacks keep only the media load data with tag 5, which reaches the last branch
     * of invoke; time, info, error and the cancel flag are dropped.
     */
    constructor(
        time: AnalyticsListener.EventTime?,
        info: LoadEventInfo?,
        mediaLoadData: MediaLoadData?,
        error: IOException?,
        wasCanceled: Boolean,
    ) : this(mediaLoadData, 5)

    /**
     * The event time is discarded; only target and tag decide behaviour.
     */
    constructor(time: AnalyticsListener.EventTime?, target: Any?, tag: Int) : this(target, tag)

    /**
     * Tag 21 is not 10, so then(task) takes the FirebaseFunctions branch.
     */
    constructor(functions: FirebaseFunctions?, options: HttpsCallOptions?) : this(functions, 21)

    /**
     * Each override casts target to the type its own caller needs, so a mismatched target fails
     * with ClassCastException only when that method runs.
     */
    override fun head_2(node: Node, depth: Int): NodeFilter.FilterResult =
        Element.a(target as AtomicBoolean, node, depth)

    override fun then(token: Any?): Task<Any?> =
        DefaultFirebaseAppCheck.c(target as DefaultFirebaseAppCheck, token as AppCheckToken)

    override fun head(node: Node, depth: Int) {
        Element.c(target as StringBuilder, node, depth)
    }

    @Throws(FirebaseFirestoreException::class)
    override fun then(task: Task<Any?>): Any? {
        // Tag 10 treats target as a Transaction; every other tag assumes FirebaseFunctions.
        return when (tag) {
            10 -> Transaction.a(target as Transaction, task)
            else -> {
                val functions = target as FirebaseFunctions
                val contextProvider = functions.d as FirebaseContextProvider
                val authProvider = contextProvider.a.get() as InternalAuthProvider?
                val executor = contextProvider.c
                val authTokenTask: Task<*>
                if (authProvider == null) {
                    // An absent auth provider becomes an already-completed null task, so whenAll
                    // below still has two tasks to wait on.
                    authTokenTask = Tasks.forResult<Any?>(null)
                } else {
                    val auth = authProvider as FirebaseAuth
                    authTokenTask = auth.c(auth.f, false).continueWith(executor, ResultContinuation(5))
                }
                val appCheckProvider = contextProvider.d.get() as InteropAppCheckTokenProvider?
                val appCheckTokenTask: Task<*>
                if (appCheckProvider == null) {
                    // Likewise, a missing App Check provider yields a null result instead of
                    // skipping the token step.
                    appCheckTokenTask = Tasks.forResult<Any?>(null)
                } else {
                    // false lets the provider return a cached token instead of forcing a refresh.
                    val token = appCheckProvider.getToken(false)
                    appCheckTokenTask = token.onSuccessTask(executor, AppCheckTokenMapper(contextProvider))
                }
                // whenAll fails if either task fails; the continuation is then skipped and the
                // failure propagates. On success it reads both tasks' results.
                Tasks.whenAll(authTokenTask, appCheckTokenTask)
                    .onSuccessTask(executor, WhenAllContinuation(authTokenTask, contextProvider, appCheckTokenTask))
            }
        }
    }

    override fun a(presentationTimeUs: Long, seiBuffer: ParsableByteArray) {
        CeaUtil.a(presentationTimeUs, seiBuffer, (target as SeiReader).b)
    }

    override fun accept(o: Any?) {
        (target as ImmutableList.Builder<Any?>).d(o as CuesWithTiming)
    }

    override fun b(provider: Provider<Any?>) {
        when (tag) {
            // Tag 8 goes to the App Check provider; any other tag goes to the auth credentials
            // provider.
            8 -> FirebaseAppCheckTokenProvider.a(target as FirebaseAppCheckTokenProvider, provider)
            else -> FirebaseAuthCredentialsProvider.b(target as FirebaseAuthCredentialsProvider, provider)
        }
    }

    override fun c(o: Any?) {
        val result = o as ActivityResult
        val activity = target as SpotifyAuthActivity
        val data = result.b
        val hasData = data != null
        val resultCode = result.a
        // Only whether data is present is logged, not the intent contents.
        SpotifyDebugLog.log(activity, "AuthActivity", "onResult resultCode=$resultCode data=$hasData")
        val response: AuthorizationResponse? = AuthorizationClient.getResponse(resultCode, data)
        // A null response throws here before handleAuthResponse is reached.
        activity.handleAuthResponse(response!!)
    }

    override fun construct(): Any? = when (tag) {
        // Tag 11 builds from a Class; any other tag uses a Constructor.
        11 -> ConstructorConstructor.k(target as Class<*>)
        else -> ConstructorConstructor.l(target as Constructor<*>)
    }

    override fun create(call: Call): EventListener = Util.a(target as EventListener, call)

    override fun d(container: ComponentContainer): Any? = DefaultHeartBeatController(
        container.a(Context::class.java) as Context,
        (container.a(FirebaseApp::class.java) as FirebaseApp).f(),
        container.f(Qualified.a(HeartBeatConsumer::class.java)),
        container.d(UserAgentPublisher::class.java),
        container.b(target as Qualified<*>) as Executor,
    )

    override fun e(timeUs: Long): Long {
        val metadata = target as FlacStreamMetadata
        // Scales microseconds by metadata.e per second, then clamps to 0..j-1. For example, timeUs
        // 2,000,000 with e 44,100 gives 88,200. Multiplying before dividing keeps precision.
        return androidx.media3.common.util.Util.h(timeUs * metadata.e / 1000000L, 0L, metadata.j - 1L)
    }

    override fun invoke(listener: Any?) {
        // Tags 0 to 4 pick the event; any other tag, including 5 from the load constructor, stores
        // the load data's a in w.
        when (tag) {
            0 -> (listener as Player.Listener).k(target as CueGroup)
            1 -> (listener as Player.Listener).l(target as Metadata)
            2 -> (listener as Player.Listener).b(target as VideoSize)
            3 -> (listener as MediaMetricsListener).o = target as PlaybackException?
            4 -> {
                val metricsListener = listener as MediaMetricsListener
                val counters = target as DecoderCounters
                // Both counters accumulate across calls instead of being replaced.
                metricsListener.y = metricsListener.y + counters.g
                metricsListener.z += counters.e
            }
            else -> (listener as MediaMetricsListener).w = (target as MediaLoadData).a
        }
    }

    override fun onComplete(task: Task<Any?>) {
        a(target as CompletableDeferred<Any?>, task)
    }

    override fun onError(e: Throwable) {
        (target as Connector.ConnectionListener).onFailure(e)
    }

    override fun onFailure(e: Exception) {
        // Tag 7 forwards to the token refresher; all other tags handle the Spotify config load
        // failure.
        when (tag) {
            7 -> DefaultTokenRefresher.a(target as DefaultTokenRefresher, e)
            else -> {
                // The loading flag is cleared first so it does not stay set after a failure.
                SpotifyAccessStore.loading.set(false)
                Log.w("SpotifyAccessStore", "load configs/assistant failed: " + e.message, e)
                // With a null callback the failure is only logged.
                val callback = target as FailureCallback?
                callback?.invoke()
            }
        }
    }

    override fun onSuccess(o: Any?) {
        when (tag) {
            // Tag 15 expects a SuccessHandler; every other tag expects a ResultHandler.
            15 -> (target as SuccessHandler).invoke(o)
            else -> (target as ResultHandler).invoke(o)
        }
    }
}
