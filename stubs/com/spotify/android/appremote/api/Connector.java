// Stand-in for the Spotify App Remote SDK (com.spotify.android:app-remote): the connection
// listener.
package com.spotify.android.appremote.api;

public interface Connector {
    interface ConnectionListener {
        void onConnected(SpotifyAppRemote spotifyAppRemote);

        void onFailure(Throwable throwable);
    }
}
