package vn.ixlavel.myassistant

import android.content.Context

/**
 * Playback settings from the "playback_settings" preferences.
 */
object PlaybackSettingsManager {

    /** Stored by name under "playlist_order_mode". */
    enum class PlaylistOrderMode { SEQUENTIAL, RANDOM }

    fun getPlaylistOrderMode(context: Context): PlaylistOrderMode {
        val stored = context.getSharedPreferences("playback_settings", Context.MODE_PRIVATE)
            .getString("playlist_order_mode", null)
        return PlaylistOrderMode.entries.find { it.name == stored } ?: PlaylistOrderMode.SEQUENTIAL
    }

    /** The songs in the chosen playlist order: as given, or shuffled. */
    fun applyPlaybackOrder(context: Context, songs: List<Song>): List<Song> =
        when (getPlaylistOrderMode(context)) {
            PlaylistOrderMode.SEQUENTIAL -> songs
            PlaylistOrderMode.RANDOM -> songs.shuffled()
        }

    /** Applies the playback settings to a list about to be played. */
    fun applySettings(context: Context, songs: List<Song>): List<Song> =
        applyPlaybackOrder(context, songs)
}
