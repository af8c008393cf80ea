/*
 * Serializable snapshot of player state: song, item count, group, progress, shuffle and repeat.
 */
package vn.ixlavel.myassistant

import java.io.Serializable

data class PlaybackState(
    val song: Song?,
    val itemCount: Int,
    val groupName: String,
    val isPlaying: Boolean,
    val duration: Long,
    val position: Long,
    val isShuffleEnabled: Boolean,
    val repeatMode: Int
) : Serializable
