/*
 * Plays one spoken volume test through the shared VolumeTestSpeech, picking the audio path by
 * variant. Each branch stores the target stream's current level in speech, raises that stream to
 * its maximum, sets matching AudioAttributes on the TTS engine and through speech.applyStream,
 * then speaks the text under a fresh utterance ID. Only the media variant adds a LoudnessEnhancer,
 * whose handle is kept in speech.enhancer. Implementing () -> Unit lets an instance be passed
 * wherever a plain callback is expected, such as runWhenReady.
 */
package vn.ixlavel.myassistant

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.audiofx.LoudnessEnhancer
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log

/**
 * All three fields are read-only; the mutable state (saved volumes, utterance counter, enhancer)
 * lives in speech.
 */
class VolumeTestAction(
    val speech: VolumeTestSpeech,
    val text: String,
    val variant: Int,
) : () -> Unit {
    override fun invoke() {
        when (variant) {
            // 0=UsageMedia, 1=UsageNavigation, còn lại=UsageAlarm.
            0 -> {
                // Giải pháp 3: MEDIA + MUSIC max + LoudnessEnhancer
                speech.savedMusicVolume = speech.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                val maxMusic = speech.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                // The current level is saved first, so speech keeps the value from before the
                // test; flag 0 changes the level without showing the volume panel or playing a
                // feedback sound.
                speech.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxMusic, 0)
                Log.d("VolumeTestSpeech", "STREAM_MUSIC: ${speech.savedMusicVolume} → $maxMusic")
                
                val musicAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA) // 1: Kênh Media
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
                speech.tts?.setAudioAttributes(musicAttributes)
                speech.applyStream(2, musicAttributes)
                
                // Để âm lượng cực khủng, ta sẽ dùng hiệu ứng khuếch đại độ ồn (LoudnessEnhancer)
                try {
                    // Reflection looks up a public getAudioSessionId on the engine object's
                    // runtime class; if it is absent, getMethod throws and the catch below logs
                    // and skips the boost.
                    val getSessionId = speech.tts?.javaClass?.getMethod("getAudioSessionId")
                    // A null or non-Int result falls back to 0, and both 0 and -1 are treated as
                    // having no session.
                    val sessionId = getSessionId?.invoke(speech.tts) as? Int ?: 0
                    
                    if (sessionId != 0 && sessionId != -1) {
                        // Khởi tạo LoudnessEnhancer
                        speech.enhancer?.release()
                        val enhancer = LoudnessEnhancer(sessionId)
                        speech.enhancer = enhancer
                        enhancer.setTargetGain(500) // mB (500 mB = khoảng +5dB)
                        enhancer.enabled = true
                        Log.d("VolumeTestSpeech", "LoudnessEnhancer bật trên session $sessionId, gain=500mB")
                    } else {
                        Log.w("VolumeTestSpeech", "Không lấy được audioSessionId từ TTS engine")
                    }
                } catch (e: Exception) {
                    Log.w("VolumeTestSpeech", "LoudnessEnhancer không khả dụng: ${e.message}")
                }

                // Post-increment: with the counter at 4 the ID is "sol3_4" and the counter becomes
                // 5, so repeated tests get distinct IDs.
                val utteranceId = "sol3_${speech.utteranceCounter++}"
                val params = Bundle().apply {
                    putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC)
                    putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f)
                    putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId)
                }
                // QUEUE_FLUSH drops anything still queued so the test phrase plays at once; the
                // volume parameter of 1.0 is the top of its 0 to 1 range.
                speech.tts?.speak(text, TextToSpeech.QUEUE_FLUSH, params, utteranceId)
            }
            1 -> {
                // Giải pháp 2: NAVIGATION_GUIDANCE + STREAM_MUSIC max
                speech.savedMusicVolume = speech.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                val maxMusic = speech.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                // This branch raises the music stream and sends STREAM_MUSIC in the params, while
                // the attributes ask for navigation-guidance usage.
                speech.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxMusic, 0)
                Log.d("VolumeTestSpeech", "STREAM_MUSIC: ${speech.savedMusicVolume} → $maxMusic")
                
                val navAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE) // 12: Kênh dẫn đường
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
                speech.tts?.setAudioAttributes(navAttributes)
                speech.applyStream(3, navAttributes)

                val utteranceId = "sol2_${speech.utteranceCounter++}"
                val params = Bundle().apply {
                    putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC)
                    putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f)
                    putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId)
                }
                speech.tts?.speak(text, TextToSpeech.QUEUE_FLUSH, params, utteranceId)
            }
            else -> {
                // Giải pháp 1: STREAM_ALARM với max volume
                speech.savedAlarmVolume = speech.audioManager.getStreamVolume(AudioManager.STREAM_ALARM)
                val maxAlarm = speech.audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
                // Only the alarm stream is touched here, so the music level and savedMusicVolume
                // stay as they were.
                speech.audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxAlarm, 0)
                Log.d("VolumeTestSpeech", "STREAM_ALARM: ${speech.savedAlarmVolume} → $maxAlarm")
                
                // Usage Alarm
                val alarmAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM) // 4: Kênh báo thức
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
                speech.tts?.setAudioAttributes(alarmAttributes)
                speech.applyStream(4, alarmAttributes)

                val utteranceId = "sol1_${speech.utteranceCounter++}"
                val params = Bundle().apply {
                    putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_ALARM)
                    putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f)
                    putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId)
                }
                speech.tts?.speak(text, TextToSpeech.QUEUE_FLUSH, params, utteranceId)
            }
        }
    }
}
