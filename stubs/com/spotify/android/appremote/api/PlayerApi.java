// Stand-in for the Spotify App Remote SDK (com.spotify.android:app-remote): the Spotify app's
// player. play(uri) makes that uri the one playing.
package com.spotify.android.appremote.api;

import com.spotify.protocol.client.CallResult;
import com.spotify.protocol.types.Empty;
import com.spotify.protocol.types.PlayerState;
import com.spotify.protocol.types.Track;

public class PlayerApi {
    /** The Spotify app is one per device, so its player state is shared by every connection. */
    private static volatile PlayerState state = new PlayerState(null, true);

    private final SpotifyAppRemote remote;

    PlayerApi(SpotifyAppRemote remote) {
        this.remote = remote;
    }

    public CallResult<Empty> play(String uri) {
        if (!remote.isConnected()) {
            return new CallResult<>(null, new IllegalStateException("Not connected to the Spotify app"));
        }
        state = new PlayerState(new Track(uri), false);
        return new CallResult<>(new Empty(), null);
    }

    public CallResult<PlayerState> getPlayerState() {
        return remote.isConnected()
                ? new CallResult<>(state, null)
                : new CallResult<>(null, new IllegalStateException("Not connected to the Spotify app"));
    }
}
