/*
 * Runnable whose kind selects what arg means: kind 0 passes it with the side sheet behavior's view
 * when one is present, kind 1 hands it to a font callback, and other kinds treat it as the id of
 * the music filter button to disable.
 */
package ui

import android.view.View

import androidx.core.content.res.ResourcesCompat

import com.google.android.material.sidesheet.SideSheetBehavior

import vn.ixlavel.myassistant.MusicActivity

class ActionRunnable(private val arg: Int, private val kind: Int, private val target: Any) : Runnable {

    override fun run() {
        when (this.kind) {
            0 -> {
                val behavior = this.target as SideSheetBehavior<*>
                val obj2 = behavior.p.get() as View?
                if (obj2 != null) {
                    behavior.t(obj2, this.arg, false)
                }
                return
            }
            1 -> {
                (this.target as ResourcesCompat.FontCallback).b(this.arg)
                return
            }
            else -> {
                val activity = this.target as MusicActivity
                val artistButton = activity.btnFilterArtist
                val fArtistId = artistButton.id
                // Only the button whose id equals arg is disabled: if arg is the album button's
                // id, artist and folder stay enabled, and an id matching none enables all three.
                artistButton.isEnabled = fArtistId != this.arg
                val albumButton = activity.btnFilterAlbum
                albumButton.isEnabled = albumButton.id != this.arg
                val folderButton = activity.btnFilterFolder
                folderButton.isEnabled = folderButton.id != this.arg
                return
            }
        }
    }
}
