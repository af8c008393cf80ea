/*
 * A Runnable that carries three untyped slots and a kind, and on run casts the slots and performs
 * the task for that kind. Kinds 0 to 5 hand their slots to Firestore client and queue helpers, and
 * kinds 6, 7 and 11 forward format, evaluation or error data to media3 event listeners. Kind 8
 * retries adding the "MIC" overlay view, kinds 9 and 10 pass a task's outcome to a completer, and
 * kind 12 finishes a WorkManager run. Kinds 13 and 14 forward to a launcher and a YouTube web
 * view, kind 15 chains an async function after a future, and every other kind completes a session
 * future. The four-argument constructor takes the kind last; the three-argument one fixes kind 10.
 */
package com.google.firebase.firestore.core

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.drm.DrmSessionEventListener
import androidx.media3.exoplayer.video.VideoRendererEventListener
import androidx.media3.session.SessionResult
import androidx.work.WorkerParameters
import androidx.work.impl.ExecutionListener
import androidx.work.impl.Processor
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkLauncherImpl
import androidx.work.impl.WorkerWrapper
import androidx.work.impl.model.WorkSpecKt
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.LoadBundleTask
import com.google.firebase.firestore.bundle.BundleReader
import com.google.firebase.firestore.util.AsyncQueue
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.WebViewYouTubePlayer
import kotlin.jvm.functions.Function0
import logging.LogHelper
import worker.ForegroundWorker
import java.util.ArrayList
import java.util.concurrent.CancellationException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import vn.ixlavel.myassistant.Logger
import vn.ixlavel.myassistant.overlay.SpeechOverlayController
import android.view.View
import android.view.WindowManager

class CompleterTaskRunnable : Runnable {
    /**
     * Selects the branch in run. The slots f0 to f2 hold different types per kind, so a wrongly
     * typed slot fails only when run executes, usually with ClassCastException.
     */
    val kind: Int
    val f2: Any?
    val f1: Any?
    val f0: Any?

    constructor(f0: Any?, f1: Any?, f2: Any?, kind: Int) {
        this.kind = kind
        this.f0 = f0
        this.f1 = f1
        this.f2 = f2
    }

    override fun run() {
        when (kind) {
            0 -> {
                val async = f0 as AsyncEventListener
                val listener = f1
                val error = f2 as FirebaseFirestoreException?
                AsyncEventListener.a(async, listener, error)
            }

            1 -> {
                val client = f0 as FirestoreClient
                val reader = f1 as BundleReader?
                val task = f2 as LoadBundleTask?
                FirestoreClient.c(client, reader, task)
            }

            2 -> {
                val self = f0
                FirestoreClient.e(self as FirestoreClient, f1 as List<*>?, f2 as TaskCompletionSource<*>?)
            }

            3 -> {
                val self = f0
                FirestoreClient.i(self as FirestoreClient, f1 as String?, f2 as TaskCompletionSource<*>?)
            }

            4 -> {
                val task = f0 as Runnable
                val failures = f1 as Array<Throwable?>
                val done = f2 as Semaphore
                AsyncQueue.b(task, failures, done)
            }

            5 -> {
                val callable = f0 as Callable<*>
                val executor = f1 as Executor
                val completion = f2 as TaskCompletionSource<*>
                AsyncQueue.c(callable, executor, completion)
            }

            6 -> {
                val listener = f0 as AudioRendererEventListener.EventDispatcher
                val format = f1 as Format?
                val evaluation = f2 as DecoderReuseEvaluation?
                listener.b.r(format, evaluation)
            }

            7 -> {
                val wrapper = f0 as androidx.media3.exoplayer.drm.DrmSessionEventListener.EventDispatcher
                val listener = f1 as DrmSessionEventListener
                listener.N(wrapper.a, wrapper.b, f2 as Exception?)
            }

            8 -> {
                val self = f0
                val view = f1 as View
                val lp = f2 as WindowManager.LayoutParams
                val host = self as SpeechOverlayController
                val map = host.overlayViews
                // Skipped when a "MIC" entry already exists, so the same key is not added twice.
                if (!map.containsKey("MIC")) {
                    try {
                        // The entry is recorded before addView and removed again if addView
                        // throws. A failed attempt therefore leaves the map without it, and a
                        // later retry can try again.
                        map["MIC"] = view
                        host.windowManager.addView(view, lp)
                        Logger.info("BootTiming", "overlay MIC retry addView OK")
                    } catch (e: Exception) {
                        map.remove("MIC")
                        LogHelper.log("overlay MIC retry FAILED: ", e.message, "BootTiming")
                    }
                }
            }

            9 -> {
                val cancelled = f0 as AtomicBoolean
                val completer = f1 as CallbackToFutureAdapter.Completer<Any?>
                val task = f2 as ForegroundWorker
                // When the flag is already set, the completer is left untouched. Otherwise the
                // task runs and a null result goes to completer.a, while any throwable goes to
                // completer.c.
                if (cancelled.get()) Unit else try {
                    task.invoke()
                    completer.a(null)
                } catch (e: Throwable) {
                    completer.c(e)
                }
            }

            10 -> {
                val cancelled = f0 as AtomicBoolean
                val completer = f1 as CallbackToFutureAdapter.Completer<Any?>
                val task = f2 as Function0<*>
                // Same as kind 9, but the task's return value is passed to completer.a.
                if (cancelled.get()) Unit else try {
                    completer.a(task.invoke())
                } catch (e: Throwable) {
                    completer.c(e)
                }
            }

            11 -> {
                val listener = f0 as VideoRendererEventListener.EventDispatcher
                val format = f1 as Format?
                val evaluation = f2 as DecoderReuseEvaluation?
                listener.b.o(format, evaluation)
            }

            12 -> {
                val self = f0
                val future = f1 as ListenableFuture<*>
                val wrapper = f2 as WorkerWrapper
                self as androidx.work.impl.Processor
                // Reschedule is the future's Boolean result, or true when waiting is interrupted
                // or the work failed with an ExecutionException.
                val reschedule: Boolean = try {
                    future.get() as Boolean
                } catch (e: InterruptedException) {
                    true
                } catch (e: ExecutionException) {
                    true
                }
                // Everything below runs under the lock held in self.k, so the lookup, the
                // conditional self.b call and the listener notifications happen as one step.
                synchronized(self.k) {
                    val id = WorkSpecKt.a(wrapper.workSpec)
                    val workSpecId = id.workSpecId
                    val current = self.c(workSpecId)
                    // self.b is called only when the wrapper that self.c finds for this id is this
                    // very wrapper, by identity.
                    if (current === wrapper) {
                        self.b(workSpecId)
                    }
                    androidx.work.Logger.d().a(androidx.work.impl.Processor.l, "${self::class.java.simpleName} $workSpecId executed; reschedule = $reschedule")
                    // Every registered listener receives the id and the reschedule flag, including
                    // when self.b was skipped.
                    for (listener in self.j as ArrayList<ExecutionListener>) {
                        listener.d(id, reschedule)
                    }
                }
            }

            13 -> {
                val self = f0 as WorkLauncherImpl
                self.a.f(f1 as StartStopToken, f2 as WorkerParameters.RuntimeExtras)
            }

            14 -> {
                val self = f0
                val function = f1 as String?
                val args = f2 as ArrayList<*>
                val player = self as WebViewYouTubePlayer
                // Arguments are joined by their toString values with no quoting. Function "seekTo"
                // with [10, true] loads "javascript:seekTo(10,true)", and a null function name
                // becomes the text null.
                player.loadUrl("javascript:$function(${args.joinToString(",")})")
            }

            15 -> {
                val source = f0 as ListenableFuture<*>
                val chained = f1 as SettableFuture<Any?>
                val function = f2 as AsyncFunction<Any?, Any?>
                // CancellationException is caught before RuntimeException because it is a subclass
                // of it. Each failure path completes the chained future and returns without
                // calling the function.
                val inner: Any? = try {
                    Futures.b(source)
                } catch (e: CancellationException) {
                    // Cancels with false, so no interrupt is requested.
                    chained.cancel(false)
                    return
                } catch (e: ExecutionException) {
                    val cause = e.cause
                    // The underlying cause is passed on when present; otherwise the
                    // ExecutionException itself is passed.
                    chained.n(cause ?: e)
                    return
                } catch (e: RuntimeException) {
                    chained.n(e)
                    return
                } catch (e: Error) {
                    chained.n(e)
                    return
                }
                // Any throwable from apply or from chained.o goes to chained.n.
                try {
                    val transformed = function.apply(inner)
                    chained.o(transformed)
                } catch (e: Throwable) {
                    chained.n(e)
                }
            }

            else -> {
                val future = f0 as SettableFuture<Any?>
                val action = f1 as androidx.media3.session.e_2
                val result = f2 as SessionResult?
                try {
                    // A future cancelled beforehand skips the action entirely. Otherwise the
                    // action runs before future.m gets the result, and a throw from either goes to
                    // future.n.
                    if (!future.isCancelled()) {
                        action.run()
                        future.m(result)
                    }
                } catch (e: Throwable) {
                    future.n(e)
                }
            }
        }
    }

    /**
     * Fixes kind 10 and stores the flag, completer and task in slots f0, f1 and f2, in that order.
     */
    constructor(cancelled: AtomicBoolean, completer: CallbackToFutureAdapter.Completer<*>, task: Function0<*>) {
        kind = 10
        f0 = cancelled
        f1 = completer
        f2 = task
    }
}
