// Stand-in for the Spotify App Remote SDK (com.spotify.android:app-remote): a connection to the
// Spotify app, which succeeds when the package com.spotify.music is installed.
package com.spotify.android.appremote.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import com.spotify.android.appremote.api.error.CouldNotFindSpotifyApp;

public class SpotifyAppRemote {
    private static final String SPOTIFY_PACKAGE = "com.spotify.music";

    private final PlayerApi playerApi = new PlayerApi(this);
    private volatile boolean connected = true;

    private SpotifyAppRemote() {
    }

    /** Answers the listener on the main thread: onConnected, or onFailure(CouldNotFindSpotifyApp). */
    public static void connect(Context context, ConnectionParams params, Connector.ConnectionListener listener) {
        boolean installed;
        try {
            context.getPackageManager().getPackageInfo(SPOTIFY_PACKAGE, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        boolean found = installed;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (found) {
                listener.onConnected(new SpotifyAppRemote());
            } else {
                listener.onFailure(new CouldNotFindSpotifyApp());
            }
        });
    }

    public static void disconnect(SpotifyAppRemote spotifyAppRemote) {
        if (spotifyAppRemote != null) {
            spotifyAppRemote.connected = false;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public PlayerApi getPlayerApi() {
        return playerApi;
    }
}
