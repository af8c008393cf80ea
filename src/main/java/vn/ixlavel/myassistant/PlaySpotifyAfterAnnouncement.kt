/*
 * Plays a chosen Spotify item through the playback coordinator. On success it posts an overlay
 * timeout task to the service's delay handler; otherwise it posts an error overlay task.
 */
package vn.ixlavel.myassistant

import vn.ixlavel.myassistant.music.MusicPlaybackCoordinator
import vn.ixlavel.myassistant.music.spotify.SpotifySearchItem

internal suspend fun playSpotifyAfterAnnouncement(service: OverlayService, item: SpotifySearchItem) {
    val outcome = service.processor.musicPlaybackCoordinator.playSpotifyChoice(item)
    if (outcome is MusicPlaybackCoordinator.Outcome.Playing) {
        Logger.logMessage("OverlayService", "Spotify play OK")
        service.delayHandler.post(OverlayTimeoutTask(service, 16))
        return
    }
    // Any non-Playing outcome without an Error message falls back to the generic failure text.
    val msg = (outcome as? MusicPlaybackCoordinator.Outcome.Error)?.message
        ?: service.getString(R.string.spotify_play_failed)
    Logger.logMessage("OverlayService", "Spotify play FAIL: $msg")
    service.delayHandler.post(OverlayTask(service, msg, 3))
}
