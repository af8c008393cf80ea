/*
 * Receives the song list from a music scan, clears the activity's scanning flag, reports the song
 * count and stores the list. It also regroups the list by the current filter unless told to skip
 * that step.
 */
package vn.ixlavel.myassistant

import android.widget.Toast

class MusicScanCallback(
    private val activity: MusicActivity,
    private val skipReload: Boolean
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        val args = arrayOfNulls<Any>(1)
        val songs = p1 as MutableList<Song>
        val musicActivity = activity
        musicActivity.isScanning = false
        args[0] = songs.size
        // The count goes through a one-element array spread as format arguments to the
        // toast_scan_found string.
        Toast.makeText(musicActivity, musicActivity.getString(R.string.toast_scan_found, *args), Toast.LENGTH_SHORT).show()
        musicActivity.songs = songs
        if (!skipReload) {
            musicActivity.setFilter(musicActivity.groupFilter)
        }
    }
}
