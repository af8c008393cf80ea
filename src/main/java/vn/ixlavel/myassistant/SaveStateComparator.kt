/*
 * Orders backups newest first by lastPlayed.
 */
package vn.ixlavel.myassistant

class SaveStateComparator: Comparator<PlaybackStateBackup> {
    override fun compare(o1: PlaybackStateBackup, o2: PlaybackStateBackup): Int {
        // The arguments are swapped, so lastPlayed 200 sorts before 100.
        return compareValues(o2.lastPlayed, o1.lastPlayed)
    }
}
