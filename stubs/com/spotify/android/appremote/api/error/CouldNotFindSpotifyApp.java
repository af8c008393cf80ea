// Stand-in for the Spotify App Remote SDK (com.spotify.android:app-remote): the error of a
// connection when the Spotify app is not installed.
package com.spotify.android.appremote.api.error;

public class CouldNotFindSpotifyApp extends Exception {
    public CouldNotFindSpotifyApp() {
        super("Could not find the Spotify app (com.spotify.music) on this device.");
    }
}
