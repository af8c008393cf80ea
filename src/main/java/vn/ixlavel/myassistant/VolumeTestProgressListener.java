package vn.ixlavel.myassistant;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.UtteranceProgressListener;

/** Utterance listener of VolumeTestSpeech: when a test utterance ends, its volume is put back. */
public final class VolumeTestProgressListener extends UtteranceProgressListener {
    public static final int NONE = 0;

    public final VolumeTestSpeech speech;

    public VolumeTestProgressListener(VolumeTestSpeech speech) {
        this.speech = speech;
    }

    @Override
    public void onStart(String utteranceId) {
    }

    @Override
    public void onDone(String utteranceId) {
        new Handler(Looper.getMainLooper()).post(new VolumeTestRunnable(speech, 0));
    }

    @Override
    public void onError(String utteranceId) {
        new Handler(Looper.getMainLooper()).post(new VolumeTestRunnable(speech, 1));
    }
}
