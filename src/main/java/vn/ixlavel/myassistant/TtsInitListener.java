/*
 * Completes TextToSpeech setup for one of two speech wrappers, then replays the calls queued while
 * the engine was starting. Mode 0 targets Speech: it applies its language, marks it initialized
 * and attaches SpeechProgressListener. Any other mode targets VolumeTestSpeech: it tries
 * Vietnamese, falls back to the default locale when that is unusable, attaches
 * VolumeTestProgressListener and marks it ready. If init fails, either mode logs and returns,
 * leaving the wrapper not ready and its queue untouched.
 */
package vn.ixlavel.myassistant;

import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import kotlin.jvm.functions.Function0;

public final class TtsInitListener implements TextToSpeech.OnInitListener {

    public final int mode;
    public final Object target;

    public TtsInitListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onInit(int status) {
        switch (mode) {
            case 0 -> {
                if (status != TextToSpeech.SUCCESS) {
                    Log.e("TTS", "Initialization failed");

                    return;
                }

                Speech instance = (Speech) target;
                instance.applyLanguage();
                // The flag is set before the replay below, so replayed calls see the wrapper as
                // initialized.
                instance.initialized = true;

                TextToSpeech tts = instance.tts;
                if (tts != null) {
                    tts.setOnUtteranceProgressListener(
                            new SpeechProgressListener(instance)
                    );
                }

                // Queued calls run in the order they were added, and the list is cleared only
                // after all of them have run.
                ArrayList<Function0<?>> pendingQueue = instance.pendingQueue;
                for (Function0<?> call : pendingQueue) {
                    call.invoke();
                }

                pendingQueue.clear();
            }

            default -> {
                VolumeTestSpeech instance = (VolumeTestSpeech) target;
                if (status != TextToSpeech.SUCCESS) {
                    Log.e("VolumeTestSpeech", "TTS init thất bại: " + status);

                    return;
                }

                Integer langResult = instance.tts != null ? instance.tts
                        .setLanguage(new Locale("vi", "VN")) : null;

                // Only LANG_MISSING_DATA and LANG_NOT_SUPPORTED count as failure, so a result such
                // as LANG_COUNTRY_AVAILABLE passes, and a null result (no engine object) also
                // skips the fallback.
                boolean langOk = langResult == null
                        || langResult != TextToSpeech.LANG_MISSING_DATA
                        && langResult != TextToSpeech.LANG_NOT_SUPPORTED;

                TextToSpeech ttsFinal = instance.tts;

                if (!langOk) {
                    Log.e(
                            "VolumeTestSpeech",
                            "Tiếng Việt không được hỗ trợ, dùng mặc định"
                    );

                    if (ttsFinal != null) {
                        ttsFinal.setLanguage(Locale.getDefault());
                    }
                }

                if (ttsFinal != null) {
                    ttsFinal.setOnUtteranceProgressListener(
                            new VolumeTestProgressListener(instance)
                    );
                }

                // ready is set before the replay, so replayed calls find the wrapper ready.
                instance.ready = true;

                Log.d("VolumeTestSpeech", "TTS sẵn sàng");

                ArrayList<Function0> pendingQueue = instance.pendingQueue;
                for (Function0<?> call : pendingQueue) {
                    call.invoke();
                }

                // Clearing after the loop means each queued call runs once per successful init.
                pendingQueue.clear();
            }
        }
    }
}
