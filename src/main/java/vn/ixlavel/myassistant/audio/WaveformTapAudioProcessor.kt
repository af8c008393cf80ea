package vn.ixlavel.myassistant.audio

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import vn.ixlavel.myassistant.CallbackDispatcher

/**
 * AudioProcessor chặn luồng PCM 16-bit, tính mức RMS cho WAVEFORM_BINS đoạn
 * rồi gọi listener. Dữ liệu input được chuyển nguyên vẹn sang output nên
 * không ảnh hưởng âm thanh phát ra loa.
 */
@OptIn(UnstableApi::class)
class WaveformTapAudioProcessor(private val listener: CallbackDispatcher) : AudioProcessor {
    private var inputFormat: AudioProcessor.AudioFormat = AudioProcessor.AudioFormat.NOT_SET
    private var ended = false
    private var pendingOutput: ByteBuffer = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder())
    /**
     * Active as soon as any format is configured; only reset() makes it inactive again.
     */
    override fun isActive(): Boolean = inputFormat != AudioProcessor.AudioFormat.NOT_SET
    override fun configure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        inputFormat = inputAudioFormat
        ended = false
        // Returns the input format unchanged, so sample rate, channel count and encoding pass
        // through as they are.
        return inputAudioFormat
    }
    override fun queueInput(buffer: ByteBuffer) {
        val remaining = buffer.remaining()
        // An empty buffer fires no callback and leaves pendingOutput as it was.
        if (remaining == 0) return
        // Đọc nguyên buffer ra mảng để ghép được cả 2 byte của
        // một mẫu 16-bit.
        val bytes = ByteArray(remaining)
        buffer.get(bytes)
        val format = inputFormat
        if (format.encoding == C.ENCODING_PCM_16BIT) {
            // A channel count of zero or less is treated as mono.
            val channelCount = if (format.channelCount > 0) format.channelCount else 1
            // Only whole frames are measured. For example, 4096 bytes of stereo gives 4096 / 4 =
            // 1024 frames. Bytes of a trailing partial frame are still passed through.
            val frameCount = remaining / (channelCount * 2)
            if (frameCount != 0) {
                // With 1024 frames each bin gets 1024 / 42 = 24 frames, so the bins cover 1008
                // frames and the last 16 are not measured. With fewer than 42 frames each bin
                // takes one frame, and bins past frameCount stay empty.
                val framesPerBin = max(1, frameCount / WAVEFORM_BINS)
                val bins = ByteArray(WAVEFORM_BINS * 2)
                for (bin in 0 until WAVEFORM_BINS) {
                    val startFrame = bin * framesPerBin
                    val endFrame = min(frameCount, startFrame + framesPerBin)
                    // Đo RMS (căn trung bình bình phương) của mọi mẫu trong bin.
                    var sumSq = 0L
                    var sampleCount = 0
                    for (frame in startFrame until endFrame) {
                        for (channel in 0 until channelCount) {
                            val byteIndex = (frame * channelCount + channel) * 2 + 0
                            if (byteIndex + 1 >= remaining) break
                            val lo = bytes[byteIndex].toInt() and 0xFF
                            val hi = bytes[byteIndex + 1].toInt() shl 8
                            val sample = hi or lo
                            // Samples are read low byte first, and values above 32767 fold into
                            // the negative range. For example, 0xFFFF becomes -1.
                            val signed = if (sample > Short.MAX_VALUE) sample - 0x10000 else sample
                            sumSq += signed.toLong() * signed.toLong()
                            sampleCount++
                        }
                    }
                    // An empty bin keeps 0 in both of its bytes, not the 128 baseline.
                    if (sampleCount == 0) continue
                    val rmsF = (sqrt(sumSq.toFloat() / sampleCount) / 32768f).coerceIn(0f, 1f) // 0..1
                    // Nén biên độ bằng sqrt(rms * 3.5), kẹp tối đa 0.82,
                    // rồi đổi sang byte quanh mốc 128.
                    val ampF = sqrt(rmsF * 3.5f).coerceIn(0f, 0.82f)
                    // toByte keeps the low 8 bits, so 187 arrives as -69; read the value with and
                    // 0xFF to recover it.
                    val ampI = (ampF * 100f + 128).toInt().coerceIn(0, 255).toByte()
                    bins[bin * 2 + 0] = ampI
                    bins[bin * 2 + 1] = ampI
                }
                // Called once for each 16-bit buffer holding at least one whole frame, with a new
                // 84-byte array each time.
                listener.invoke(bins)
            }
        }
        // Chuyển nguyên dữ liệu input (đã đọc bằng get(bytes) ở trên) sang output,
        // không đổi âm lượng.
        if (pendingOutput.capacity() < remaining) {
            pendingOutput = ByteBuffer.allocateDirect(remaining).order(ByteOrder.nativeOrder())
        } else {
            pendingOutput.clear()
        }
        pendingOutput.put(bytes)
        pendingOutput.flip()
    }
    override fun queueEndOfStream() { ended = true }
    override fun getOutput(): ByteBuffer {
        val output = pendingOutput
        // The caller owns the returned buffer. The empty replacement keeps isEnded correct and
        // makes the next queueInput allocate again.
        pendingOutput = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder())
        return output
    }
    override fun isEnded(): Boolean = ended && !pendingOutput.hasRemaining()
    override fun flush() {
        ended = false
        pendingOutput = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder())
    }
    override fun reset() {
        inputFormat = AudioProcessor.AudioFormat.NOT_SET
        ended = false
        pendingOutput = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder())
    }

    private companion object {
        const val WAVEFORM_BINS = 42
    }
}
