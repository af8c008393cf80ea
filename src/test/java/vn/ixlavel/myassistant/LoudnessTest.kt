/*
 * Checks loudness handling. LoudnessScanCoordinator decodes each song in MusicRepository through
 * the shadowed MediaExtractor and MediaCodec fed with scripted PCM. It stores a gain in dB,
 * publishes progress and an overlay message, and OverlayService playback applies that gain through
 * MyPlayer's GainAudioProcessor. Tests reset singletons through MusicTestSupport first and wait
 * with runUntil for background work. The last test drives GainAudioProcessor directly to pin its
 * clamp, ramp and clipping.
 */
package vn.ixlavel.myassistant

import android.content.Context
import android.content.Intent
import android.media.MediaFormat
import android.view.WindowManager
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource
import vn.ixlavel.myassistant.MusicTestSupport.runUntil
import vn.ixlavel.myassistant.audio.GainAudioProcessor
import vn.ixlavel.myassistant.audio.LoudnessScanCoordinator
import vn.ixlavel.myassistant.data.repository.MusicRepository
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Issue 7: each song is measured once, stored with its gain and played at it. */
@RunWith(RobolectricTestRunner::class)
class LoudnessTest {
    private val app = ApplicationProvider.getApplicationContext<MyApp>()

    @Test
    fun scanMeasuresEachSongEndsAndTheSongPlaysAtItsGain() {
        MusicTestSupport.freshSingletons()
        // A new process: no scan has ended yet (a cancelled one may have finished its last song).
        LoudnessScanCoordinator.progress.value = LoudnessScanCoordinator.ScanProgress(LoudnessScanCoordinator.Phase.IDLE)
        ShadowSettings.setCanDrawOverlays(true)
        val file = MusicTestSupport.writeWav(File(app.filesDir, "Music/loud.wav"), 5.0)
        val loud = Song("To", "Ca Sĩ", "Album", 5_000, 0, file.path)
        // This file cannot be decoded: it is still marked scanned, so the loop ends.
        val broken = Song("Hỏng", "Ca Sĩ", "Album", 5_000, 0, "/storage/emulated/0/Music/broken.mp3")
        val repo = MusicRepository.getInstance(app)
        runBlocking { repo.replaceAllSongs(arrayListOf(loud, broken)) }
        // The phone's decoder gives 16-bit PCM at half of full scale (-6 dBFS RMS).
        val pcm = ByteBuffer.allocate(16_000).order(ByteOrder.nativeOrder())
        // 16 000 bytes hold 8 000 16-bit samples, one second at 8 kHz mono, and every sample is
        // 16384.
        while (pcm.hasRemaining()) pcm.putShort(16384)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path),
            MediaFormat.createAudioFormat("audio/raw", 8000, 1), pcm.array())
        // The decoder copies input to output unchanged, so the scan measures exactly these
        // samples.
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })

        LoudnessScanCoordinator.requestScan(app, "test", true)
        runUntil { LoudnessScanCoordinator.progress.value.phase == LoudnessScanCoordinator.Phase.DONE }
        // Both songs count as handled (2 of 2), and only the decodable one is counted in the last
        // field.
        assertEquals(LoudnessScanCoordinator.ScanProgress(LoudnessScanCoordinator.Phase.DONE, 2, 2, 1),
            LoudnessScanCoordinator.progress.value)
        // Target -14 dBFS: -6 dBFS needs about -8 dB.
        assertEquals(-7.98f, runBlocking { repo.getGainDb(loud.path) }, 0.05f)
        // The broken song leaves the unscanned list too.
        assertEquals(0, runBlocking { repo.getUnscannedSongs() }.size)

        val windows = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // single() fails unless exactly one window holds the scan message view.
        val overlay = (Shadow.extract(windows) as ShadowWindowManagerImpl).views
            .mapNotNull { it.findViewById<TextView>(R.id.tvLoudnessScanMessage) }.single()
        // The message must read loudness_scan_done with 1 measured out of 2.
        runUntil { overlay.text == app.getString(R.string.loudness_scan_done, 1, 2) }

        val service = Robolectric.buildService(OverlayService::class.java).create()
        service.withIntent(Intent(app, OverlayService::class.java).setAction("PLAYER_PLAY_SONG").putExtra("MUSIC_DATA", loud))
            .startCommand(0, 1)
        // -7.98 dB as a linear factor is 10^(-7.98/20) ≈ 0.399, which the player's processor must
        // reach after the service plays the song.
        runUntil { Math.abs(MyPlayer.instance!!.gainProcessor.targetGain - 0.399f) < 0.005f }
    }

    @Test
    fun aCancelledScanIsNotReportedAsAnError() {
        MusicTestSupport.freshSingletons()
        val file = MusicTestSupport.writeWav(File(app.filesDir, "Music/dai.wav"), 5.0)
        runBlocking { MusicRepository.getInstance(app).replaceAllSongs(arrayListOf(Song("Dài", "Ca Sĩ", "Album", 5_000, 0, file.path))) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path),
            MediaFormat.createAudioFormat("audio/raw", 8000, 1), ByteArray(16_000))
        // The decoder holds its first buffer until the scan has been cancelled.
        val decoding = CountDownLatch(1)
        val cancelled = CountDownLatch(1)
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output ->
            decoding.countDown()
            cancelled.await(10, TimeUnit.SECONDS)
            output.put(input)
        })
        LoudnessScanCoordinator.requestScan(app, "test", false)
        assertTrue(decoding.await(10, TimeUnit.SECONDS))
        // The cancel lands while the decoder is blocked inside its first buffer; the countDown on
        // the next line then lets the decoder return.
        LoudnessScanCoordinator.scanJob!!.cancel()
        cancelled.countDown()
        // scanJob goes back to null once the scan ends, and the phase must not be ERROR, because a
        // cancel is not a failure.
        runUntil { LoudnessScanCoordinator.scanJob == null }
        assertNotEquals(LoudnessScanCoordinator.Phase.ERROR, LoudnessScanCoordinator.progress.value.phase)
    }

    @Test
    fun gainIsClampedToTwelveDbAndRampsOverTheFirstSamples() {
        val gain = GainAudioProcessor()
        gain.configure(AudioProcessor.AudioFormat(8000, 1, C.ENCODING_PCM_16BIT))
        // In the Media3 AudioProcessor contract a new format takes effect on flush, so flush comes
        // after configure and before any input.
        gain.flush()
        // 30 dB is clamped to 12 dB, and 10^(12/20) ≈ 3.981.
        gain.setGainDb(30f)
        assertEquals(3.981f, gain.targetGain, 0.001f)

        val input = ByteBuffer.allocateDirect(1024).order(ByteOrder.nativeOrder())
        // 1024 bytes are 512 samples, each of value 1000.
        while (input.hasRemaining()) input.putShort(1000)
        input.flip()
        gain.queueInput(input)
        val out = gain.output.asShortBuffer()
        val samples = ShortArray(out.remaining()).also { out.get(it) }
        assertEquals(512, samples.size)
        // The ramp starts near unity gain (about 1000) and climbs. By sample 255 it is within 1 of
        // 1000 × 3.981, so it spans about the first 256 samples.
        assertTrue(samples[0] in 1005..1020)
        assertTrue(samples[100] in (samples[0] + 1) until 3981)
        assertEquals(3981, samples[255].toInt(), 1)
        assertEquals(3981, samples[511].toInt())

        // Loud samples are held at full scale instead of wrapping round.
        val loud = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder())
        // 20000 × 3.981 is outside the 16-bit range, so the output saturates at 32767 and -32768.
        loud.putShort(20000).putShort(-20000).flip()
        gain.queueInput(loud)
        val clipped = gain.output.asShortBuffer()
        assertEquals(Short.MAX_VALUE, clipped.get())
        assertEquals(Short.MIN_VALUE, clipped.get())

        gain.setGainDb(-30f)
        // -30 dB clamps to -12 dB, and 10^(-12/20) ≈ 0.251.
        assertEquals(0.251f, gain.targetGain, 0.001f)
    }

    /**
     * An integer overload that passes when the values differ by at most delta and shows the actual
     * value on failure.
     */
    private fun assertEquals(expected: Int, actual: Int, delta: Int) = assertTrue("$actual", Math.abs(expected - actual) <= delta)
}
