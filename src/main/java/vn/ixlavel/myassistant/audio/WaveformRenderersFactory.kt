package vn.ixlavel.myassistant.audio

import android.content.Context
import androidx.annotation.OptIn
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

/**
 * Renderers whose audio sink runs the PCM through the gain processor, then the waveform tap, so
 * the visualizer sees the level that is heard.
 */
@OptIn(UnstableApi::class)
class WaveformRenderersFactory(
    context: Context,
    private val waveformAudioProcessor: AudioProcessor,
    private val gainAudioProcessor: AudioProcessor
) : DefaultRenderersFactory(context) {

    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean
    ): AudioSink = DefaultAudioSink.Builder(context)
        // Both processors read 16-bit PCM, so float output stays off.
        .setEnableFloatOutput(false)
        .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
        .setAudioProcessors(arrayOf(gainAudioProcessor, waveformAudioProcessor))
        .build()
}
