/*
 * Search outcome: either songs with a start position and random flag, or the unmatched MediaInfo.
 */
package vn.ixlavel.myassistant

sealed class SearchResult {
    data class Found(
        val songs: List<Song>,
        val position: Int,
        val isRandom: Boolean
    ) : SearchResult()

    data class NotFound(val mediaInfo: MediaInfo) : SearchResult()
}
