/*
 * Mutable holder for a media item's title, artist and album, plus an online flag.
 */
package vn.ixlavel.myassistant

data class MediaInfo(
    var title: String? = null,
    var artist: String? = null,
    var album: String? = null,
    var online: Boolean = false
)
