/*
 * Snapshot of playback for one id: optional group name, song path and index, a mutable position in
 * milliseconds, and a last-played time.
 */
package vn.ixlavel.myassistant

/**
 * lastPlayed defaults to the wall-clock time at construction, and SaveStateComparator sorts on it.
 */
data class PlaybackStateBackup(val id: String,
                               val groupName: String?,
                               val songPath: String,
                               val songIndex: Int,
                               var positionMs: Long,
                               val lastPlayed: Long = System.currentTimeMillis()) {

    override fun toString(): String {
        return "PlaybackStateBackup(id=$id, groupName=$groupName, songPath=$songPath, songIndex=$songIndex, positionMs=$positionMs, lastPlayed=$lastPlayed)"
    }
}
