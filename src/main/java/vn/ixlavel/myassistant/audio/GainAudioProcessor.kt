/*
 * Scales 16-bit PCM samples by a gain given in decibels, keeping the input format. setGainDb only
 * sets targetGain. queueInput moves currentGain toward it over at most RAMP_SAMPLES samples at the
 * start of each buffer, then holds it there. Both gains are volatile, so the gain can be set from
 * a thread other than the audio thread.
 */
package vn.ixlavel.myassistant.audio

import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer

@UnstableApi
class GainAudioProcessor : BaseAudioProcessor() {

    @Volatile var currentGain = 1f
    @Volatile var targetGain  = 1f

    fun setGainDb(db: Float) {
        val clamped = db.coerceIn(-12f, 12f)
        // The factor is 10^(db/20) after clamping, so 6 dB gives about 1.995 and -12 dB gives
        // about 0.251.
        targetGain = if (clamped == 0f) 1f else
            Math.pow(10.0, (clamped / 20f).toDouble()).toFloat()
    }

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat = inputAudioFormat

    override fun queueInput(inputBuffer: ByteBuffer) {
        if (!isActive) return
        val remaining = inputBuffer.remaining()
        if (remaining == 0) return
        val outBuf = replaceOutputBuffer(remaining)

        // Ramp tuyến tính tối đa RAMP_SAMPLES sample đầu buffer rồi snap về targetGain
        var rampCount = 0

        while (inputBuffer.hasRemaining()) {
            if (rampCount < RAMP_SAMPLES && currentGain != targetGain) {
                // Linear interpolation: bước đều đến khi đến target
                val step = (targetGain - currentGain) / (RAMP_SAMPLES - rampCount)
                currentGain += step
                rampCount++
            } else {
                currentGain = targetGain
            }

            val shortVal = inputBuffer.getShort()
            outBuf.putShort(
                (shortVal * currentGain).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            )
        }

        // Flipping makes the written samples readable by the next stage.
        outBuf.flip()
    }

    companion object {
        /** Số sample tối đa dùng để ramp gain trong mỗi buffer. */
        private const val RAMP_SAMPLES = 256
    }
}
