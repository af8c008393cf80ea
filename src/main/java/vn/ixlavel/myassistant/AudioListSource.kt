/*
 * Reads the device's audio tracks from MediaStore once and keeps them in a volatile field.
 * getTracks reads the field without a lock, then checks it again under the object's lock before
 * querying, so threads that arrive together while nothing is cached run the query one after
 * another, and later callers skip the query once a list is stored.
 */
package vn.ixlavel.myassistant

import android.content.Context
import android.provider.MediaStore
import android.util.Log

/**
 * The audio tracks that MediaStore lists on the device, read on first use and kept.
 */
object AudioListSource {

    @Volatile
    private var tracks: List<Song>? = null

    fun getTracks(): List<Song> =
        tracks ?: synchronized(this) {
            // Only a non-null query result is stored. A null result returns an empty list
            // uncached, so the next call queries again.
            tracks ?: query(MyApp.instance)?.also { tracks = it } ?: emptyList()
        }

    // Null when MediaStore cannot be read (e.g. no audio permission yet), so a later call retries.
    private fun query(context: Context): List<Song>? {
        val projection = arrayOf(
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA
        )
        return try {
            context.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null)
                ?.use { cursor ->
                    val result = ArrayList<Song>()
                    while (cursor.moveToNext()) {
                        // Indices 0 to 4 follow the projection order. Rows without a path are
                        // skipped, and null text becomes empty.
                        val path = cursor.getString(4) ?: continue
                        result.add(
                            Song(
                                title = cursor.getString(0).orEmpty(),
                                artist = cursor.getString(1).orEmpty(),
                                album = cursor.getString(2).orEmpty(),
                                duration = cursor.getLong(3),
                                path = path
                            )
                        )
                    }
                    // An empty list is non-null, so it is cached and never re-queried.
                    result
                }
        } catch (e: SecurityException) {
            Log.w("AudioListSource", "MediaStore not readable: ${e.message}")
            // Only a SecurityException is caught here. Any other exception reaches the caller of
            // getTracks.
            null
        }
    }
}
