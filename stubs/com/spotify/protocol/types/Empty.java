// Stand-in for the Spotify App Remote SDK (com.spotify.android:app-remote, com.spotify.protocol):
// the answer of a call that returns nothing.
package com.spotify.protocol.types;

public final class Empty {
}
