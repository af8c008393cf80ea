package vn.ixlavel.myassistant.audio

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import android.util.Log
import java.nio.ByteOrder
import kotlin.math.log10
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import vn.ixlavel.myassistant.data.repository.MusicRepository

/**
 * Measures each unscanned song and stores the gain that brings it to a common loudness.
 */
class LoudnessScanner(context: Context) {

    private val repository = MusicRepository.getInstance(context.applicationContext)

    data class ScanSummary(
        val total: Int,
        val success: Int,
        val failed: Int,
        val elapsedMs: Long,
        val gainDbMin: Float,
        val gainDbMax: Float,
        val cancelled: Boolean,
    )

    suspend fun countUnscanned(): Int = repository.getUnscannedSongs().size

    /**
     * Scans every song not yet marked scanned, reporting (done, total) after each one. A song that
     * cannot be decoded is stored with 0 dB, so it is marked scanned and not tried again.
     */
    suspend fun scanAll(onProgress: (Int, Int) -> Unit): ScanSummary {
        val start = SystemClock.elapsedRealtime()
        val songs = repository.getUnscannedSongs()
        var success = 0
        var failed = 0
        var gainMin = Float.MAX_VALUE
        var gainMax = -Float.MAX_VALUE
        var cancelled = false
        for ((index, song) in songs.withIndex()) {
            if (!currentCoroutineContext().isActive) {
                cancelled = true
                break
            }
            val gainDb = try {
                measureGainDb(song.path)
            } catch (e: Exception) {
                Log.w(TAG, "measure failed path=${song.path}: ${e.message}")
                null
            }
            if (gainDb != null) {
                success++
                gainMin = minOf(gainMin, gainDb)
                gainMax = maxOf(gainMax, gainDb)
            } else {
                failed++
            }
            repository.updateLoudnessGains(listOf(song.path to (gainDb ?: 0f)))
            onProgress(index + 1, songs.size)
        }
        return ScanSummary(
            total = songs.size,
            success = success,
            failed = failed,
            elapsedMs = SystemClock.elapsedRealtime() - start,
            gainDbMin = if (success > 0) gainMin else 0f,
            gainDbMax = if (success > 0) gainMax else 0f,
            cancelled = cancelled,
        )
    }

    /**
     * Decodes up to [MAX_ANALYZE_US] of the first audio track to 16-bit PCM and returns the gain
     * (clamped to ±12 dB) that moves its RMS level to [TARGET_RMS_DBFS].
     */
    private fun measureGainDb(path: String): Float {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(path)
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IllegalStateException("no audio track")
            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            val decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec = decoder
            decoder.configure(format, null, null, 0)
            decoder.start()

            val info = MediaCodec.BufferInfo()
            var sumSquares = 0.0
            var samples = 0L
            var inputDone = false
            var outputDone = false
            var idleAfterInput = 0
            while (!outputDone) {
                if (!inputDone) {
                    val inIndex = decoder.dequeueInputBuffer(TIMEOUT_US)
                    if (inIndex >= 0) {
                        val size = extractor.readSampleData(decoder.getInputBuffer(inIndex)!!, 0)
                        if (size < 0 || extractor.sampleTime > MAX_ANALYZE_US) {
                            decoder.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            decoder.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                if (outIndex >= 0) {
                    val pcmEncoding = decoder.outputFormat.let {
                        if (it.containsKey(MediaFormat.KEY_PCM_ENCODING)) it.getInteger(MediaFormat.KEY_PCM_ENCODING)
                        else AudioFormat.ENCODING_PCM_16BIT
                    }
                    if (pcmEncoding != AudioFormat.ENCODING_PCM_16BIT) {
                        throw IllegalStateException("unsupported PCM encoding $pcmEncoding")
                    }
                    val buffer = decoder.getOutputBuffer(outIndex)!!
                    buffer.position(info.offset)
                    buffer.limit(info.offset + info.size)
                    val shorts = buffer.order(ByteOrder.nativeOrder()).asShortBuffer()
                    while (shorts.hasRemaining()) {
                        val s = shorts.get() / 32768.0
                        sumSquares += s * s
                        samples++
                    }
                    decoder.releaseOutputBuffer(outIndex, false)
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) outputDone = true
                } else if (inputDone && ++idleAfterInput > MAX_IDLE_POLLS) {
                    // The decoder stopped producing output without signalling the end.
                    break
                }
            }
            if (samples == 0L) throw IllegalStateException("no samples decoded")
            val meanSquare = sumSquares / samples
            // Digital silence has no level to match; it keeps 0 dB.
            if (meanSquare <= 0.0) return 0f
            val rmsDbfs = 10.0 * log10(meanSquare)
            return (TARGET_RMS_DBFS - rmsDbfs).toFloat().coerceIn(-MAX_GAIN_DB, MAX_GAIN_DB)
        } finally {
            try {
                codec?.stop()
            } catch (e: Exception) {
            }
            codec?.release()
            extractor.release()
        }
    }

    companion object {
        private const val TAG = "LoudnessScanner"
        private const val TARGET_RMS_DBFS = -14.0
        private const val MAX_GAIN_DB = 12f
        private const val MAX_ANALYZE_US = 120_000_000L
        private const val TIMEOUT_US = 10_000L
        private const val MAX_IDLE_POLLS = 200
    }
}
