package vn.ixlavel.myassistant;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.audiofx.LoudnessEnhancer;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Text-to-speech used by the volume test buttons in Settings (VolumeTestAction). Calls made before
 * the engine is ready wait in pendingQueue (drained by TtsInitListener). Each test raises a stream
 * to its maximum; the volume it had is put back once the utterance ends.
 */
public final class VolumeTestSpeech {
    private static VolumeTestSpeech instance;

    public TextToSpeech tts;
    public boolean ready;
    public final ArrayList<Function0> pendingQueue = new ArrayList<>();
    public final AudioManager audioManager;
    /** Volumes before the test raised them; -1 when not raised. */
    public int savedMusicVolume = -1;
    public int savedAlarmVolume = -1;
    public int utteranceCounter;
    /** Stream of the running test: 2 media, 3 navigation, 4 alarm. */
    public int activeStream;
    /** Loudness boost of the last media test; released when the next one starts. */
    public LoudnessEnhancer enhancer;

    private VolumeTestSpeech(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        tts = new TextToSpeech(context, new TtsInitListener(this, 1));
    }

    public static synchronized VolumeTestSpeech get(Context context) {
        if (instance == null) {
            instance = new VolumeTestSpeech(context.getApplicationContext());
        }
        return instance;
    }

    public void runWhenReady(Function0<Unit> action) {
        if (ready) {
            action.invoke();
        } else {
            pendingQueue.add(action);
        }
    }

    public void applyStream(int stream, AudioAttributes attributes) {
        activeStream = stream;
        Log.d("VolumeTestSpeech", "stream=" + stream + " usage=" + attributes.getUsage());
    }

    /** Runs when an utterance ends (VolumeTestRunnable): puts back the volume the test raised. */
    public static void restoreVolume(VolumeTestSpeech speech) {
        if (speech.activeStream == 4 && speech.savedAlarmVolume >= 0) {
            speech.audioManager.setStreamVolume(AudioManager.STREAM_ALARM, speech.savedAlarmVolume, 0);
            speech.savedAlarmVolume = -1;
        } else if (speech.savedMusicVolume >= 0) {
            speech.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, speech.savedMusicVolume, 0);
            speech.savedMusicVolume = -1;
        }
    }
}
