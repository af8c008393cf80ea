/*
 * Single-argument callback for OverlayService, where kind decides the argument's type. Kinds 0 and
 * 1 post a string to the overlay handler as OverlayTask kinds 1 and 2, which show feedback text
 * and handle errors. Kind 2 broadcasts playback state, kind 3 posts a pending Spotify choice, and
 * any other kind opens settings when given true.
 */
package vn.ixlavel.myassistant

import android.content.Intent
import vn.ixlavel.myassistant.music.spotify.SpotifyMusicCoordinator

class OverlayCallback : Function1<Any?, Unit> {
    val kind: Int
    val service: OverlayService

    override fun invoke(p1: Any?) {
        val owner: OverlayService = this.service
        when (this.kind) {
            0 -> {
                owner.delayHandler.post(OverlayTask(owner, p1 as String, 1))
            }
            1 -> {
                owner.delayHandler.post(OverlayTask(owner, p1 as String, 2))
            }
            2 -> {
                owner.broadcastPlaybackState(p1 as String)
            }
            3 -> {
                owner.delayHandler.post(UiTaskRunnable(4, owner, p1 as SpotifyMusicCoordinator.PendingChoice))
            }
            else -> {
                if (p1 as Boolean) {
                    val settingsIntent: Intent = Intent(
                        owner,
                        SettingsActivity::class.java
                    )
                    // NEW_TASK is required to start an activity from a service context.
                    settingsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    owner.startActivity(settingsIntent)
                }
            }
        }
        return Unit
    }

    constructor(overlayService: OverlayService, kind: Int) {
        this.kind = kind
        this.service = overlayService
    }
}
