/*
 * Converts a Song into a Media3 MediaItem, with its path as the URI and its title, artist and
 * album as metadata.
 */
package vn.ixlavel.myassistant

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes

fun Song.toMediaItem(): MediaItem {
        val path: String = this.path
        val extensionIndex: Int = path.lastIndexOf(".")
        // Text after the last dot, so a path with no dot gives an empty string.
        val extensionString: String = if(extensionIndex == -1) "" else path.substring(extensionIndex + 1, path.length)

        return MediaItem.Builder().apply {
            setUri(this@toMediaItem.path)
            setMediaMetadata(MediaMetadata.Builder().apply {
                setTitle(this@toMediaItem.title)
                setArtist(this@toMediaItem.artist)
                setAlbumTitle(this@toMediaItem.album)
            }.build())
            // The check ignores case, so track.WAV also gets AUDIO_WAV; any other extension leaves
            // the MIME type unset.
            if (extensionString.lowercase() == "wav") {
                setMimeType(MimeTypes.AUDIO_WAV)
            }
        }.build()
}
