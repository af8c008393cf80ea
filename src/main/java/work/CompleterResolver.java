/*
 * Resolves a CallbackToFutureAdapter future by scheduling work on a SerialExecutorImpl. Each call
 * to a wraps the tracer, name, task, live data and the future's completer into one runnable and
 * submits it, then returns Unit at once. The completer is handed to that runnable rather than
 * completed here.
 */
package work;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.MutableLiveData;
import androidx.work.ConfigurationKt$createDefaultTracer$tracer$1;
import androidx.work.impl.utils.SerialExecutorImpl;

import com.google.firebase.firestore.core.OperationOrAddressDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CompleterResolver implements CallbackToFutureAdapter.Resolver {
    public final SerialExecutorImpl executor;
    public final String name;
    public final Function0 task;
    public final ConfigurationKt$createDefaultTracer$tracer$1 tracer;

    public CompleterResolver(SerialExecutorImpl serialTaskExecutor, ConfigurationKt$createDefaultTracer$tracer$1 tracer, String tag, Function0 function0, MutableLiveData mutableLiveData) {
        this.executor = serialTaskExecutor;
        this.tracer = tracer;
        this.name = tag;
        this.task = function0;
        this.liveData = mutableLiveData;
    }

    /**
     * Declared after the constructor but assigned in it like the other final fields.
     */
    public final MutableLiveData liveData;

    @Override
    public final Object a(CallbackToFutureAdapter.Completer completer) {
        OperationOrAddressDialog runnable = new OperationOrAddressDialog(this.tracer, this.name, this.task, this.liveData, completer, 1);
        this.executor.execute(runnable);
        // Unit is returned right away to the adapter, while the work itself has only been queued
        // on the executor.
        return Unit.a;
    }
}
