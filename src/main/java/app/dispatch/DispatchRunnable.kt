/*
 * Runs one of many small deferred actions chosen by an integer kind, each using a target object
 * and one argument stored at construction. Each branch casts the two fields to the types it needs
 * and then calls into that target, so the kind and the field types must match. Some branches keep
 * an order between steps: old resources are released only after listeners get new ones, a
 * follow-up callback runs even when the main work throws, and a lock is held while a shared
 * collection is iterated. The cancellation branch walks dependent work ids before stopping the
 * work.
 */
package app.dispatch

import android.app.Activity
import android.content.Context
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.media.AudioManager
import android.media.metrics.NetworkEvent
import android.media.metrics.PlaybackErrorEvent
import android.media.metrics.PlaybackMetrics
import android.media.metrics.PlaybackStateEvent
import android.media.metrics.TrackChangeEvent
import android.view.Surface
import android.widget.TextView

import androidx.activity.OnBackPressedDispatcher
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.VideoSize
import androidx.media3.common.audio.AudioManagerCompat
import androidx.media3.common.util.BackgroundThreadStateHandler
import androidx.media3.common.util.ConditionVariable
import androidx.media3.common.util.Consumer
import androidx.media3.exoplayer.analytics.MediaMetricsListener
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.video.VideoRendererEventListener
import androidx.media3.exoplayer.video.spherical.SphericalGLSurfaceView
import androidx.room.TransactionExecutor
import androidx.work.Logger
import androidx.work.WorkInfo
import androidx.work.impl.Processor
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.greedy.TimeLimiter
import androidx.work.impl.constraints.ConstraintListener
import androidx.work.impl.constraints.ConstraintsState
import androidx.work.impl.constraints.controllers.BaseConstraintController
import androidx.work.impl.constraints.controllers.`BaseConstraintController$track$1$listener$1`
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.model.DependencyDao_Impl
import androidx.work.impl.model.WorkGenerationalId
import androidx.work.impl.model.WorkSpecDao_Impl

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.google.firebase.appcheck.AppCheckToken
import com.google.firebase.appcheck.internal.DefaultFirebaseAppCheck
import com.google.firebase.firestore.auth.User
import com.google.firebase.firestore.core.ActivityScope
import com.google.firebase.firestore.core.FirestoreClient

import java.util.UUID

import vn.ixlavel.myassistant.overlay.SpeechOverlayController

/**
 * Casts happen only inside run(), so a kind paired with the wrong target or argument type fails
 * with ClassCastException when the runnable runs, not when it is built.
 */
class DispatchRunnable(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val target = target as FragmentActivity
                val observer = androidx.activity.b(argument as OnBackPressedDispatcher, target)
                // The new object wraps both the dispatcher and the activity and is passed to the
                // activity's a_3.
                target.a_3.a(observer)
            }
            // Kinds 1 to 5 each forward the argument to the matching report method on the
            // listener's d, one event type per kind.
            1 -> (target as MediaMetricsListener).d.reportTrackChangeEvent(argument as TrackChangeEvent)
            2 -> (target as MediaMetricsListener).d.reportNetworkEvent(argument as NetworkEvent)
            3 -> (target as MediaMetricsListener).d.reportPlaybackErrorEvent(argument as PlaybackErrorEvent)
            4 -> (target as MediaMetricsListener).d.reportPlaybackMetrics(argument as PlaybackMetrics)
            5 -> (target as MediaMetricsListener).d.reportPlaybackStateEvent(argument as PlaybackStateEvent)
            6 -> DefaultFirebaseAppCheck.a(target as DefaultFirebaseAppCheck, argument as AppCheckToken)
            7 -> DefaultFirebaseAppCheck.g(target as DefaultFirebaseAppCheck, argument as TaskCompletionSource<*>)
            8 -> ActivityScope.a(target as FragmentActivity, argument as Runnable)
            9 -> ActivityScope.b(target as Activity, argument as Runnable)
            10 -> FirestoreClient.s(target as FirestoreClient, argument as TaskCompletionSource<*>)
            11 -> FirestoreClient.u(target as FirestoreClient, argument as User)
            12 -> {
                val client = target as FirestoreClient
                // The list is the first parameter and the client the second, the reverse of kinds
                // 10 and 11.
                FirestoreClient.q(argument as List<*>, client)
            }
            13 -> (target as AudioRendererEventListener.EventDispatcher).b.onAudioDecoderReleased(argument as String)
            14 -> (target as AudioSink.Listener).e(argument as AudioSink.AudioTrackConfig)
            15 -> {
                val target = target as Runnable
                val callback = argument as TransactionExecutor
                try {
                    target.run()
                } finally {
                    // Called from finally, so callback.a() runs even when the wrapped runnable
                    // throws, and the exception still propagates afterwards.
                    callback.a()
                }
            }
            16 -> {
                val target = target as SpeechOverlayController
                // The text view comes from the argument, while the quota data is read from the
                // controller's own quotaInfo when this runs.
                target.bindQuotaText(argument as TextView, target.quotaInfo)
            }
            // The argument goes to the consumer unchanged, including null.
            17 -> (target as Consumer<Any?>).accept(argument)
            18 -> (target as VideoRendererEventListener.EventDispatcher).b.onVideoSizeChanged(argument as VideoSize)
            19 -> (target as VideoRendererEventListener.EventDispatcher).b.onVideoCodecError(argument as Exception)
            20 -> (target as VideoRendererEventListener.EventDispatcher).b.onVideoDecoderReleased(argument as String)
            21 -> {
                val target = target as Processor
                val callback = argument as WorkGenerationalId
                // Holding target.k keeps target.j from changing while each entry is told the work
                // was executed, with false as the second value.
                synchronized(target.k) {
                    target.j.forEach { it.onExecuted(callback, false) }
                }
            }
            22 -> {
                val target = target as SphericalGLSurfaceView
                val listener = argument as SurfaceTexture
                val uri = Surface(listener)
                val value = target.i
                val bitmap = target.j
                // The new texture and surface are stored before listeners are notified, so any
                // listener reading the view's fields sees the new pair.
                target.i = listener
                target.j = uri
                target.a.forEach { it.onVideoSurfaceCreated(uri) }
                // The previous texture and surface are released only after every listener has been
                // handed the new surface; on the first call both are null and nothing is released.
                value?.release()
                bitmap?.release()
            }
            23 -> (target as TimeLimiter).b.a(argument as StartStopToken, 3)
            24 -> (target as ResourcesCompat.FontCallback).onFontRetrieved(argument as Typeface)
            25 -> {
                // Pushes the tracker's current value to each controller's flow as a constraint state.
                val list = target as List<ConstraintListener<*>>
                list.forEach { listener ->
                    val value = (argument as ConstraintTracker<*>).e
                    val trackListener = listener as `BaseConstraintController$track$1$listener$1`
                    val controller = trackListener.a as BaseConstraintController<Any?>
                    // A true result from controller.e marks the constraint as unmet, with
                    // controller.d() as the reason; false marks it met.
                    val state = if (controller.e(value)) {
                        ConstraintsState.ConstraintsNotMet(controller.d())
                    } else {
                        ConstraintsState.ConstraintsMet
                    }
                    // trySend does not suspend; if the channel cannot accept the state, the
                    // returned failure is ignored and this update is dropped.
                    trackListener.b.channel.trySend(state)
                }
            }
            26 -> {
                // Cancels the work and everything that depends on it, then stops it in the processor and schedulers.
                val workId = (argument as UUID).toString()
                val target = target as WorkManagerImpl
                val database = target.c
                val removed = database.B()
                val dependencies = database.w()
                val queue = mutableListOf(workId)
                // The queue is used as a stack, so work is visited depth-first: cancelling A whose
                // DAO lookup yields B and C processes A, then C, then B.
                while (queue.isNotEmpty()) {
                    val currId = queue.removeLast()
                    val workSpecDao = removed as WorkSpecDao_Impl
                    val state = workSpecDao.f(currId)
                    // Work that already succeeded or failed is left as is, but its dependents are
                    // still pushed below.
                    if (state != WorkInfo.State.SUCCEEDED && state != WorkInfo.State.FAILED) {
                        val db = workSpecDao.a
                        db.b()
                        val sharedStatement = workSpecDao.d
                        val statement = sharedStatement.a()
                        statement.bindString(1, currId)
                        try {
                            db.c()
                            try {
                                statement.B()
                                db.u()
                            } finally {
                                db.q()
                            }
                        } finally {
                            // The shared statement is handed back in finally even when executing
                            // it throws.
                            sharedStatement.release(statement)
                        }
                    }
                    // There is no visited set, so an id reachable from two queued ids is processed
                    // once for each path.
                    queue.addAll((dependencies as DependencyDao_Impl).a(currId))
                }
                val processor = target.f
                // processor.b(workId) runs under processor.k together with adding the id to
                // processor.i; its result is then passed to Processor.d outside the lock.
                val wrapper = synchronized(processor.k) {
                    Logger.d().a(Processor.l, "Processor cancelling $workId")
                    processor.i.add(workId)
                    processor.b(workId)
                }
                Processor.d(workId, wrapper, 1)
                // Every entry of target.e receives the same id string.
                target.e.forEach { wl -> wl.cancel(workId) }
            }
            27 -> {
                val target = target as Context
                AudioManagerCompat.a = target.getSystemService("audio") as AudioManager
                (argument as ConditionVariable).b()
            }
            28 -> {
                val target = target as BackgroundThreadStateHandler<Any>
                val callback = argument
                val listener = target.d
                target.d = callback
                // Old and new values are compared with equals; setting X while d already equals X
                // updates the field but skips c.a.
                if (!listener.equals(callback)) {
                    target.c.a(listener, callback)
                }
            }
            else -> {
                val target = target as SettableFuture<*>
                // Any kind above 28 lands here: the argument future is cancelled without
                // interrupting, only if the target future was already cancelled; otherwise nothing
                // happens.
                if (target.isCancelled) {
                    (argument as ListenableFuture<*>).cancel(false)
                }
            }
        }
    }
}
