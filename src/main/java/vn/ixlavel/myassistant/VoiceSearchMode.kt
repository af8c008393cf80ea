package vn.ixlavel.myassistant

/**
 * What a spoken music command asks for: a song, an album, an artist, anything matching, or a
 * random pick.
 */
enum class VoiceSearchMode {
    SONG,
    ALBUM,
    ARTIST,
    GENERAL,
    RANDOM,
}
