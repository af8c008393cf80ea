/*
 * Immutable bundle of a song list with its group's name, position and an option value.
 */
package vn.ixlavel.myassistant

data class MusicData(
    val songs: List<Song>,
    val groupName: String,
    val groupPosition: Int,
    val option: Int
)
