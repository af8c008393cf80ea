/*
 * Groups unrelated callbacks behind one function type, where kind selects the behaviour, target
 * and argument are fixed at construction and the call argument supplies the input. Kinds 0 to 2
 * write rows on a SQLiteConnection, kind 3 stores emails read from a Firestore document, and any
 * other kind shows a video in an overlay.
 */
package app.dao

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.ImageButton
import androidx.sqlite.SQLiteConnection
import com.google.firebase.firestore.DocumentSnapshot
import vn.ixlavel.myassistant.VideoInfo
import vn.ixlavel.myassistant.data.local.dao.AddressDao_Impl
import vn.ixlavel.myassistant.data.local.dao.ScanMetadataDao_Impl
import vn.ixlavel.myassistant.data.local.dao.SongDao_Impl
import vn.ixlavel.myassistant.data.local.entity.AddressEntity
import vn.ixlavel.myassistant.data.local.entity.ScanMetadataEntity
import vn.ixlavel.myassistant.data.local.entity.SongEntity
import vn.ixlavel.myassistant.music.spotify.SpotifyAccessStore
import vn.ixlavel.myassistant.overlay.YoutubeOverlayController

class MixedCallback(
    @JvmField
    val kind: Int,
    @JvmField
    val target: Any?,
    @JvmField
    val argument: Any?,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? =
        when (kind) {
            0 ->
                run {
					// Returns whatever the adapter's insert returns. argument must be an ArrayList
					// here, whereas kind 2 accepts any List.
					val _connection = p1 as SQLiteConnection
                    (target as AddressDao_Impl).__insertAdapterOfAddressEntity.insert(_connection, argument as ArrayList<AddressEntity>)
                }

            1 ->
                run {
					val _connection = p1 as SQLiteConnection
                    val _adapter = (target as ScanMetadataDao_Impl).__insertAdapterOfScanMetadataEntity
                    val _entity = argument as ScanMetadataEntity
                    // With INSERT OR REPLACE, saving metadata whose id already exists overwrites
                    // that row instead of failing.
                    _connection.prepare("INSERT OR REPLACE INTO `scan_metadata` (`id`,`lastScanTime`,`songCount`) VALUES (?,?,?)").use { _stmt ->
                        _adapter.bind(_stmt, _entity)
                        _stmt.step()
                    }
                    Unit
                }

            2 ->
                run {
					val _connection = p1 as SQLiteConnection
                    (target as SongDao_Impl).__songEntityInsertAdapter.insert(_connection, argument as List<SongEntity>)
                }

            3 ->
                run {
                    val doc: DocumentSnapshot = p1 as DocumentSnapshot
                    // The flag is cleared before any check or save, so it is reset even if a later
                    // step throws.
                    SpotifyAccessStore.fetchInProgress.set(false)
                    val exists = doc.exists()
                    // Both saves use !!, so target must be a non-null Context; a null callback is
                    // skipped.
                    val context = target as Context?
                    val callback = argument as (() -> Unit)?
                    if (!exists) {
                        Log.w("SpotifyAccessStore", "configs/assistant không tồn tại — trống whitelist")
                        SpotifyAccessStore.saveAllowedEmails(context!!, emptyList())
                        callback?.invoke()
                        return@run Unit
                    }
                    var raw: Any? = doc.get("spotify_users")
                    var emails = SpotifyAccessStore.normalizeEmails(raw)
                    // The second field is read only when the first gives no emails, and its result
                    // is saved even if it is also empty.
                    if (emails.isEmpty()) {
                        // Fallback: tên field không đúng (sptify_users)
                        raw = doc.get("sptify_users")
                        emails = SpotifyAccessStore.normalizeEmails(raw)
                    }
                    Log.i("SpotifyAccessStore", "loaded spotify_users size=${emails.size}")
                    SpotifyAccessStore.saveAllowedEmails(context!!, emails)
                    callback?.invoke()
                    Unit
                }

            else ->
                (@Suppress("UNUSED_EXPRESSION") { video: VideoInfo ->
                            (target as YoutubeOverlayController).loadVideo(video)
                            // target was smart-cast on the line above, so it needs no second cast
                            // here; the video is loaded before its info is shown.
                            target.updateVideoInfo(video, target.overlayViewYoutube)
                            target.videoListContainer.visibility = View.GONE
                            (argument as ImageButton).setImageResource(android.R.drawable.ic_media_pause)
                        })(p1 as VideoInfo)

        }
}
