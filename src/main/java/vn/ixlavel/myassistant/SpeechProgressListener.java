/*
 * Relays the text-to-speech engine's per-utterance events to the Speech instance by utterance id.
 * A stopped utterance has its stored callbacks dropped without running them.
 */
package vn.ixlavel.myassistant;

import android.speech.tts.UtteranceProgressListener;

/**
 * Utterance events of the Speech engine, handed back to it by utterance id.
 */
public final class SpeechProgressListener extends UtteranceProgressListener {
    public final Speech speech;

    public SpeechProgressListener(Speech speech) {
        this.speech = speech;
    }

    @Override
    public void onStart(String utteranceId) {
        speech.onUtteranceStart(utteranceId);
    }

    @Override
    public void onDone(String utteranceId) {
        speech.onUtteranceDone(utteranceId);
    }

    @Override
    @Deprecated
    public void onError(String utteranceId) {
        speech.onUtteranceError(utteranceId);
    }

    /**
     * Both error overloads reach the same handler, so the error code is not passed on and the
     * stored error callback always receives false.
     */
    @Override
    public void onError(String utteranceId, int errorCode) {
        speech.onUtteranceError(utteranceId);
    }

    @Override
    public void onStop(String utteranceId, boolean interrupted) {
        speech.onUtteranceStopped(utteranceId);
    }
}
