package vn.ixlavel.myassistant

/**
 * Fields are mutable, so a copy can be updated in place; online defaults to false.
 */
data class MediaInfo(
    var title: String?,
    var artist: String?,
    var album: String?,
    var online: Boolean = false
)
