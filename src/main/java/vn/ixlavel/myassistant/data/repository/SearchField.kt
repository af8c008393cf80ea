package vn.ixlavel.myassistant.data.repository

/**
 * Which song fields a ranked search matches and scores.
 */
enum class SearchField {
    TITLE,
    ARTIST,
    ALBUM,
    ALL,
}
