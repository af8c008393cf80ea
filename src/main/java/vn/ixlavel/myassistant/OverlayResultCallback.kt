package vn.ixlavel.myassistant

import vn.ixlavel.myassistant.music.spotify.SpotifySearchItem

/**
 * Callback hai tham số của [OverlayService]; [kind] chọn việc cần đưa lên luồng chính.
 * kind 0: (item, announcement) của Spotify; còn lại: (success, message).
 */
class OverlayResultCallback(
    private val service: OverlayService,
    private val kind: Int
) : Function2<Any?, Any?, Unit> {
    /**
     * The casts throw ClassCastException if the arguments do not match the types this kind
     * expects.
     */
    override fun invoke(p1: Any?, p2: Any?): Unit
    = when (kind) {
        0 -> {
            val item = p1 as SpotifySearchItem
            val announcement = p2 as String
            // The work is posted to delayHandler rather than run inline, so this callback can be
            // invoked from any thread.
            service.delayHandler.post(BackgroundTask(service, item, announcement, 0))
            Unit
        }
        else -> {
            val success = p1 as Boolean
            val msg = p2 as String?
            service.delayHandler.post { service.onMusicSearchResult(success, msg) }
            Unit
        }
    }
}
