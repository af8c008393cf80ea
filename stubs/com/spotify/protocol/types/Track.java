// Stand-in for the Spotify App Remote SDK (com.spotify.android:app-remote, com.spotify.protocol):
// the track the Spotify app plays.
package com.spotify.protocol.types;

public class Track {
    public final String uri;

    public Track(String uri) {
        this.uri = uri;
    }
}
