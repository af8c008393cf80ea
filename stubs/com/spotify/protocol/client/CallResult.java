// Stand-in for the Spotify App Remote SDK (com.spotify.android:app-remote, com.spotify.protocol):
// the outcome of a call to the Spotify app, handed to its callbacks on the main thread.
package com.spotify.protocol.client;

import android.os.Handler;
import android.os.Looper;

public class CallResult<T> {
    public interface ResultCallback<T> {
        void onResult(T data);
    }

    private final T result;
    private final Throwable error;

    /** A call that answered result, or failed with error when error is not null. */
    public CallResult(T result, Throwable error) {
        this.result = result;
        this.error = error;
    }

    public CallResult<T> setResultCallback(ResultCallback<T> callback) {
        if (error == null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
        }
        return this;
    }

    public CallResult<T> setErrorCallback(ErrorCallback callback) {
        if (error != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onError(error));
        }
        return this;
    }
}
