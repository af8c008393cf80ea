/*
 * Deferred speak request for a Speech instance: it clears the instance's pendingSpeak slot, then
 * speaks the text through the held TextToSpeech with QUEUE_FLUSH, which drops anything already
 * queued, using the given params and utterance id.
 */
package vn.ixlavel.myassistant;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

public final class SpeakRunnable implements Runnable {

    public final Speech speech;
    public final String text;
    public final Bundle params;
    public final String utteranceId;

    public SpeakRunnable(Speech speech, String text, Bundle params, String utteranceId) {
        this.speech = speech;
        this.text = text;
        this.params = params;
        this.utteranceId = utteranceId;
    }

    @Override
    public final void run() {
        // The slot is cleared even when tts is null, in which case the request is dropped without
        // speaking.
        speech.pendingSpeak = null;

        TextToSpeech tts = speech.tts;
        if (tts != null) {
            tts.speak(
                    text,
                    TextToSpeech.QUEUE_FLUSH,
                    params,
                    utteranceId
            );
        }
    }
}
