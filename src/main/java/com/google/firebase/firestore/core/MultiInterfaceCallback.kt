/*
 * One callback class serving six interfaces from several libraries. In methods with more than one
 * case, a picks the branch, and b and g carry that case's two payloads, typed only by casts.
 * onComplete and a() branch on a, while the other methods ignore it and always apply the same
 * casts.
 */
package com.google.firebase.firestore.core

import android.os.Trace

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.os.CancellationSignal
import androidx.fragment.app.e_2
import androidx.media3.common.util.Consumer
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.transition.Transition
import androidx.work.DirectExecutor
import androidx.work.impl.utils.SerialExecutorImpl

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentContainer
import com.google.firebase.components.ComponentFactory
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider

import kotlin.jvm.functions.Function0

import foreground.ForegroundWorker
import work.FlagSetter

import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Any a, b and g combination that does not match the interface being called fails with
 * ClassCastException.
 */
class MultiInterfaceCallback(@JvmField val a: Int, @JvmField val b: Any?, @JvmField val g: Any?) : OnCompleteListener<Any?>, Consumer<Any?>,
    CancellationSignal.OnCancelListener, CallbackToFutureAdapter.Resolver<Any?>, Deferred.DeferredHandler<Any?>,
    ComponentFactory<Any?> {

    /**
     * Builds the a = 5 form, which a() handles in its default case, running function on the given
     * executor.
     */
    constructor(b: ExecutorService, function: Function0<*>) : this(5, b, function)

    override fun onComplete(task: Task<Any?>) {
        // Kind 0 passes g as a Task and any other kind passes it as a Transaction, each together
        // with the completed task.
        when (this.a) {
            0 -> {
                TransactionRunner.c(this.b as TransactionRunner, this.g as Task<*>, task)
                return
            }
            else -> {
                TransactionRunner.a(this.b as TransactionRunner, this.g as Transaction, task)
                return
            }
        }
    }

    override fun d(componentContainer: ComponentContainer): Any? {
        val str = this.b as String
        val component = this.g as Component<*>
        // The finally block closes the trace section named by b even when the factory throws,
        // keeping begin and end paired.
        try {
            Trace.beginSection(str)
            return component.f.d(componentContainer)
        } finally {
            Trace.endSection()
        }
    }

    override fun accept(value: Any?) {
        val listener = value as MediaSourceEventListener
        val dispatcher = this.b as MediaSourceEventListener.EventDispatcher
        val index = dispatcher.a
        val mediaLoadData = this.g as MediaLoadData
        listener.g(index, dispatcher.b, mediaLoadData)
    }

    /**
     * Both cases share one AtomicBoolean between a FlagSetter registered on completer.c and the
     * runnable that completes the completer; when completer.c is null the runnable still runs. The
     * returned value is the resolver's description of the future.
     */
    override fun a(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        when (this.a) {
            4 -> {
                val atomicBoolean = AtomicBoolean(false)
                val whenGone = FlagSetter(atomicBoolean, 0)
                val executor = DirectExecutor.INSTANCE
                val future = completer.c
                future?.a(executor, whenGone)
                val runnable = CompleterTaskRunnable(atomicBoolean, completer, this.g as ForegroundWorker, 9)
                (this.b as SerialExecutorImpl).execute(runnable)
                return "setForegroundAsync"
            }
            else -> {
                val atomicBoolean2 = AtomicBoolean(false)
                val whenGone = FlagSetter(atomicBoolean2, 1)
                val executor = DirectExecutor.INSTANCE
                val future = completer.c
                future?.a(executor, whenGone)
                val runnable = CompleterTaskRunnable(atomicBoolean2, completer, this.g as Function0<*>)
                (this.b as ExecutorService).execute(runnable)
                return Unit
            }
        }
    }

    /**
     * The same provider goes to b first, then to g.
     */
    @Suppress("UNCHECKED_CAST")
    override fun b(deferred: Provider<Any?>) {
        (this.b as Deferred.DeferredHandler<Any?>).b(deferred)
        (this.g as Deferred.DeferredHandler<Any?>).b(deferred)
    }

    override fun onCancel() {
        (this.b as Transition).cancel()
        (this.g as e_2).run()
    }
}
