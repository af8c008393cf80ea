package vn.ixlavel.myassistant

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.media.AudioTrack
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.session.MediaSession
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodecList
import vn.ixlavel.myassistant.data.local.AppDatabase
import vn.ixlavel.myassistant.data.local.DatabaseProvider
import vn.ixlavel.myassistant.data.repository.AddressRepository
import vn.ixlavel.myassistant.data.repository.MusicRepository
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** What the phone would hold for the music tests: MediaStore audio rows, an MP3 decoder, WAV files. */
object MusicTestSupport {

    /** The audio rows the phone's MediaStore holds: title, artist, album (null where the file has no tag), duration, path. */
    class FakeMediaStore : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val columns = projection ?: arrayOf(MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA)
            val cursor = MatrixCursor(columns)
            if (uri.toString().contains("/audio/")) rows.forEach { song ->
                cursor.addRow(columns.map {
                    when (it) {
                        MediaStore.Audio.Media.TITLE -> song.title
                        MediaStore.Audio.Media.ARTIST -> song.artist.ifEmpty { null }
                        MediaStore.Audio.Media.ALBUM -> song.album.ifEmpty { null }
                        MediaStore.Audio.Media.DURATION -> song.duration
                        MediaStore.Audio.Media.DATA -> song.path
                        else -> null
                    }
                })
            }
            return cursor
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            @JvmStatic var rows: List<Song> = emptyList()
        }
    }

    /**
     * The phone's speaker: written audio plays at its sample rate by the test clock. Robolectric's own
     * track counts each frame as played once written, so a song could end between two ticks.
     */
    @Implements(AudioTrack::class)
    class PacedAudioTrack : ShadowAudioTrack() {
        @RealObject private lateinit var track: AudioTrack
        private var played = 0L
        private var at = SystemClock.uptimeMillis()

        @Implementation
        override fun getPlaybackHeadPosition(): Int {
            val now = SystemClock.uptimeMillis()
            if (track.playState == AudioTrack.PLAYSTATE_PLAYING) played += (now - at) * track.sampleRate / 1000
            at = now
            played = minOf(played, super.getPlaybackHeadPosition().toLong())
            return played.toInt()
        }
    }

    /** Puts [songs] in MediaStore and gives the phone an MP3 decoder. */
    fun phoneHolds(songs: List<Song>) {
        FakeMediaStore.rows = songs
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
        val mp3 = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mpeg") }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("test.mp3.decoder").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(mp3).setProfileLevels(arrayOf<MediaCodecInfo.CodecProfileLevel>()).build())
                .build()
        )
        MediaCodecUtil.clearDecoderInfoCache()
    }

    /**
     * The process-wide player, database and repositories belong to one test's app: each test starts
     * with new ones (the old player and its media session released, the old database closed).
     */
    fun freshSingletons() {
        MyPlayer.instance?.let { old ->
            val session = MyPlayer::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }
            (session.get(old) as MediaSession?)?.release()
            old.player.release()
        }
        MyPlayer.instance = null
        val db = DatabaseProvider::class.java.declaredFields.first { it.type == AppDatabase::class.java }
        db.isAccessible = true
        (db.get(DatabaseProvider) as AppDatabase?)?.close()
        db.set(DatabaseProvider, null)
        for (cls in listOf(MusicRepository::class.java, AddressRepository::class.java)) {
            cls.declaredFields.first { it.type == cls }.apply { isAccessible = true }.set(null, null)
        }
    }

    /** Lets the main looper and the clock run in 10 ms steps until [done] holds (at most ~[seconds] of real time). */
    fun runUntil(seconds: Long = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "condition not reached in time" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    /** A mono 16-bit WAV of [seconds] holding a square wave of [amplitude]. */
    fun writeWav(file: File, seconds: Double, amplitude: Int = 8000, rate: Int = 8000): File {
        val samples = (seconds * rate).toInt()
        val buf = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) buf.putShort((if ((i / 20) % 2 == 0) amplitude else -amplitude).toShort())
        file.parentFile?.mkdirs()
        file.writeBytes(buf.array())
        return file
    }
}
