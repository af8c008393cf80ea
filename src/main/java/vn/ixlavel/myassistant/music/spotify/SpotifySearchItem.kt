package vn.ixlavel.myassistant.music.spotify

/**
 * One result of the Spotify search proxy: a track, album, artist or playlist that the Spotify app
 * can play by [uri]. For tracks and albums [subtitle] holds the artist.
 */
data class SpotifySearchItem(
    val uri: String,
    val name: String,
    val subtitle: String,
    val type: Type,
) {
    enum class Type { TRACK, ALBUM, ARTIST, PLAYLIST }

    /** The artist to speak before the name; an artist or playlist item has none of its own. */
    fun artist(): String = if (type == Type.TRACK || type == Type.ALBUM) subtitle else ""
}
