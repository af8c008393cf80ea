// Stand-in for the Spotify App Remote SDK (com.spotify.android:app-remote, com.spotify.protocol):
// what the Spotify app is playing (track is null before anything was played).
package com.spotify.protocol.types;

public class PlayerState {
    public final Track track;
    public final boolean isPaused;

    public PlayerState(Track track, boolean isPaused) {
        this.track = track;
        this.isPaused = isPaused;
    }
}
