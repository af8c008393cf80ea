// Stand-in for the Spotify App Remote SDK (com.spotify.android:app-remote, com.spotify.protocol):
// the error callback of a call.
package com.spotify.protocol.client;

public interface ErrorCallback {
    void onError(Throwable throwable);
}
