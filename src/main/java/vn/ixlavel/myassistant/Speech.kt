package vn.ixlavel.myassistant

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * The app's one text-to-speech voice. Calls made before the engine is ready wait in
 * [pendingQueue] and run once it is.
 */
class Speech private constructor(context: Context) {

    /** A context that cuts the voice short when the user starts listening. */
    interface SpeechStatusListener

    private val appContext: Context = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())

    @JvmField var tts: TextToSpeech? = null
    @JvmField var initialized = false
    @JvmField var pendingSpeak: Runnable? = null
    @JvmField val pendingQueue = ArrayList<Function0<*>>()

    private var utteranceCounter = 0
    @Volatile private var speaking = false
    private val errorCallbacks = ConcurrentHashMap<String, (Boolean) -> Unit>()
    private val doneCallbacks = ConcurrentHashMap<String, () -> Any?>()

    val isSpeaking: Boolean
        get() = speaking || tts?.isSpeaking == true

    init {
        tts = TextToSpeech(appContext, TtsInitListener(this, 0))
        // An engine that answered during construction found tts unset; its listener is set here.
        if (initialized) tts?.setOnUtteranceProgressListener(SpeechProgressListener(this))
    }

    /** Picks the voice for the app language, falling back to the device default. */
    fun applyLanguage() {
        val engine = tts ?: return
        val locale = if (AppLocaleManager.getStoredLanguageTag(appContext) == "en") Locale.US else Locale("vi", "VN")
        val result = engine.setLanguage(locale)
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            Log.e("Speech", "Language $locale not supported, using default")
            engine.setLanguage(Locale.getDefault())
        }
    }

    /**
     * Speaks [text]. [clearQueue] drops what is still queued (else it waits its turn), [stopFirst]
     * stops the current voice and speaks a moment later. [onError] runs instead of [onDone] when
     * the engine fails the utterance.
     */
    fun speak(
        text: String,
        clearQueue: Boolean = true,
        stopFirst: Boolean = false,
        onError: ((Boolean) -> Unit)? = null,
        onDone: (() -> Any?)? = null,
    ) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            speakNow(text, clearQueue, stopFirst, !clearQueue, onError, onDone)
        } else {
            handler.post { speakNow(text, clearQueue, stopFirst, !clearQueue, onError, onDone) }
        }
    }

    fun speakNow(
        text: String,
        clearQueue: Boolean,
        stopFirst: Boolean,
        addToQueue: Boolean,
        onResult: ((Boolean) -> Unit)?,
        onDone: (() -> Any?)?,
    ) {
        val engine = tts
        if (!initialized || engine == null) {
            pendingQueue.add(SpeechDeferredCall(this, text, clearQueue, stopFirst, addToQueue, onResult, onDone))
            return
        }
        val utteranceId = "speech_${utteranceCounter++}"
        onResult?.let { errorCallbacks[utteranceId] = it }
        onDone?.let { doneCallbacks[utteranceId] = it }
        val params = Bundle().apply {
            putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId)
        }
        if (addToQueue) {
            engine.speak(text, TextToSpeech.QUEUE_ADD, params, utteranceId)
            return
        }
        pendingSpeak?.let { handler.removeCallbacks(it) }
        val task = SpeakRunnable(this, text, params, utteranceId)
        pendingSpeak = task
        if (stopFirst && isSpeaking) {
            engine.stop()
            handler.postDelayed(task, STOP_GAP_MS)
        } else {
            task.run()
        }
    }

    /** Stops the voice; callbacks of the cut utterances do not run. */
    fun stop() {
        pendingSpeak?.let { handler.removeCallbacks(it) }
        pendingSpeak = null
        errorCallbacks.clear()
        doneCallbacks.clear()
        speaking = false
        tts?.stop()
    }

    fun stopSpeaking() = stop()

    fun onUtteranceStart(utteranceId: String) {
        speaking = true
    }

    fun onUtteranceDone(utteranceId: String) {
        speaking = false
        errorCallbacks.remove(utteranceId)
        val done = doneCallbacks.remove(utteranceId) ?: return
        handler.post { done() }
    }

    fun onUtteranceError(utteranceId: String) {
        speaking = false
        val error = errorCallbacks.remove(utteranceId)
        val done = doneCallbacks.remove(utteranceId)
        handler.post {
            if (error != null) error(false) else done?.invoke()
        }
    }

    fun onUtteranceStopped(utteranceId: String) {
        speaking = false
        errorCallbacks.remove(utteranceId)
        doneCallbacks.remove(utteranceId)
    }

    companion object {
        private const val STOP_GAP_MS = 200L

        @Volatile
        private var instance: Speech? = null

        @JvmStatic
        fun getInstance(context: Context): Speech =
            instance ?: synchronized(this) {
                instance ?: Speech(context).also { instance = it }
            }

        /** Starts the engine early so the first sentence is not delayed. */
        @JvmStatic
        fun prepare(context: Context) {
            getInstance(context)
        }
    }
}
