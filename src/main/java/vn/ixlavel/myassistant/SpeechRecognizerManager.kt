/*
 * Drives one SpeechRecognizer whose anonymous listener turns sound level, partial text and
 * end-of-speech events into delayed tasks on a main-looper handler. startListening resets the
 * per-session fields and makes a fresh Ref.BooleanRef. The finalize tasks, the no-new-text task
 * and the 20 s PairDeferredAction timeout all receive that flag or its accessors, and
 * finishWithText and the error paths raise it, so the paths that check it deliver a result or an
 * error only once. While priming is true, the ready and error callbacks only end the warm-up and
 * run pendingCallback, and restartIfStuck rebuilds the recognizer if neither arrives.
 */
package vn.ixlavel.myassistant

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import kotlin.jvm.internal.Ref

/**
 * Runs Android's speech recognizer for the overlay: one session per listen, finished by the
 * final result, by a stable partial after silence, or by the timeouts; the outcome goes to
 * [overlayService].
 */
class SpeechRecognizerManager(val overlayService: OverlayService) {
    val context: Context = overlayService.applicationContext
    /**
     * SpeechRecognizer must be used from the main thread. Every timer here is posted on this
     * handler and removed through the Runnable kept in its field.
     */
    val handler = Handler(Looper.getMainLooper())

    var recognizer: SpeechRecognizer? = null
    /** A listening session is running. */
    var detecting = false
    /** The warm-up session that binds the recognition service is running. */
    var priming = false
    /**
     * Raised by startListening and lowered by destroy and by the session timeout; isReady reports
     * it.
     */
    var ready = false
    /**
     * Run once and cleared when the warm-up ends, whether through onReadyForSpeech, onError,
     * restartIfStuck or a real startListening taking over.
     */
    var pendingCallback: (() -> Unit)? = null
    var restartTask: Runnable? = null
    /**
     * onError consumes this: when it is true, it is reset and that error is dropped, so the first
     * error after a cancel started here never reaches overlayService.
     */
    var ignoreNextError = false

    /** When the user stopped speaking (0 while speaking). */
    var endMillis = 0L
    /**
     * The latest non-blank partial. It is the fallback result when the recognizer errors, when the
     * final results are empty, and when the 20 s timeout fires.
     */
    var lastPartial = ""
    var recognizedText = ""
    var silenceTask: Runnable? = null
    /**
     * Updated by onBeginningOfSpeech, by levels above LOUD_DB and at session start;
     * isQuietLongEnough measures from it.
     */
    private var lastLoudMillis = 0L
    private var noNewTextTask: Runnable? = null
    private var overallTimeout: Runnable? = null

    /** The current session's "result delivered" flag, read and raised through accessors. */
    private var resultFlag = Ref.BooleanRef()
    private var isDone = FlagAccessor(resultFlag, 0)
    private var markDone = FlagAccessor(resultFlag, 1)

    /**
     * On failure the field keeps its previous value, which is null after restartIfStuck, so
     * startListening then returns without starting.
     */
    private fun createRecognizer() {
        try {
            recognizer = SpeechRecognizer.createSpeechRecognizer(context).also {
                it.setRecognitionListener(listener)
            }
        } catch (e: Exception) {
            Log.e(TAG, "createSpeechRecognizer failed: ${e.message}")
        }
    }

    fun isReady(): Boolean = ready

    /**
     * The tag follows the same stored language as the voice in Speech. Partial results must be on
     * for onPartialResults to fire, and one result is asked for, matching firstOrNull below.
     */
    fun buildRecognizerIntent(): Intent =
        Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            val tag = if (AppLocaleManager.getStoredLanguageTag(context) == "en") "en-US" else "vi-VN"
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, tag)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.packageName)
        }

    /** Starts a listening session (creating the recognizer first if needed). */
    fun startListening() {
        // If the recognizer is missing and cannot be created, this returns silently and
        // overlayService hears nothing.
        val r = recognizer ?: run { createRecognizer(); recognizer } ?: return
        if (priming) {
            // A real session takes over the warm-up.
            priming = false
            cancelRestartTask()
            r.cancel()
            pendingCallback?.invoke()
            pendingCallback = null
        }
        // Timers are removed before the flag is replaced, so nothing still pending can act on the
        // new session.
        cancelAllTimers()
        resultFlag = Ref.BooleanRef()
        isDone = FlagAccessor(resultFlag, 0)
        markDone = FlagAccessor(resultFlag, 1)
        lastPartial = ""
        recognizedText = ""
        endMillis = 0L
        // Counting quiet from now makes isQuietLongEnough false for the first 700 ms of the
        // session.
        lastLoudMillis = System.currentTimeMillis()
        ignoreNextError = false
        detecting = true
        ready = true
        r.startListening(buildRecognizerIntent())
        overlayService.onListeningStarted()
        // The timeout shares resultFlag with the isDone and markDone accessors built above, so it
        // skips delivery once a result has been marked.
        val timeout = InvokeRunnable(PairDeferredAction(5, this, resultFlag), 0)
        overallTimeout = timeout
        handler.postDelayed(timeout, SESSION_TIMEOUT_MS)
    }

    /** Listening started from a tap on the panel. */
    fun serviceStartListening() = startListening()

    /** Drops the session without a result. */
    fun cancelListening() {
        cancelAllTimers()
        if (detecting) {
            ignoreNextError = true
            cancelRecognition()
        }
        detecting = false
    }

    /**
     * Clearing the texts as well leaves no partial for a later error or timeout to fall back on.
     */
    fun stop() {
        cancelListening()
        lastPartial = ""
        recognizedText = ""
    }

    fun cancelRecognition() {
        // detecting is lowered before cancel, so listener callbacks that arrive during or after
        // the cancel are ignored by their !detecting checks.
        detecting = false
        try {
            recognizer?.cancel()
        } catch (e: Exception) {
            Log.w(TAG, "cancel: ${e.message}")
        }
    }

    fun cancelRestartTask() {
        restartTask?.let { handler.removeCallbacks(it) }
        restartTask = null
    }

    /**
     * restartTask is not touched here; only cancelRestartTask removes it.
     */
    fun cancelAllTimers() {
        silenceTask?.let { handler.removeCallbacks(it) }
        silenceTask = null
        noNewTextTask?.let { handler.removeCallbacks(it) }
        noNewTextTask = null
        overallTimeout?.let { handler.removeCallbacks(it) }
        overallTimeout = null
    }

    /** Quiet for at least 700 ms by the microphone level. */
    fun isQuietLongEnough(): Boolean = System.currentTimeMillis() - lastLoudMillis >= QUIET_MS

    /** Delivers [text] once per session. */
    fun finishWithText(text: String, doneFlag: FlagAccessor, setDone: FlagAccessor) {
        if (doneFlag.invoke() as Boolean) return
        val clean = text.trim()
        // Blank text, such as "  ", returns without marking done, so the session stays open for
        // its timers.
        if (clean.isEmpty()) return
        // The flag is raised and ignoreNextError armed before the cancel, so any callback the
        // cancel triggers finds the session finished.
        setDone.invoke()
        cancelAllTimers()
        ignoreNextError = true
        cancelRecognition()
        overlayService.handleSpeechResult(clean)
    }

    /** The warm-up did not answer in 15 s: a fresh recognizer is made. */
    fun restartIfStuck() {
        // Clearing the field comes first, since this is that task running. If priming has already
        // ended, nothing more happens.
        restartTask = null
        if (!priming) return
        priming = false
        try {
            recognizer?.destroy()
        } catch (_: Exception) {
        }
        recognizer = null
        // pendingCallback runs even if this creation failed.
        createRecognizer()
        pendingCallback?.invoke()
        pendingCallback = null
    }

    /**
     * Afterwards recognizer is null, and the next startListening creates a new one.
     */
    fun destroy() {
        cancelAllTimers()
        cancelRestartTask()
        try {
            recognizer?.destroy()
        } catch (_: Exception) {
        }
        recognizer = null
        detecting = false
        ready = false
    }

    private fun endPriming() {
        priming = false
        cancelRestartTask()
        try {
            recognizer?.cancel()
        } catch (_: Exception) {
        }
        pendingCallback?.invoke()
        pendingCallback = null
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            if (priming) endPriming()
        }

        // Resetting endMillis marks the user as speaking again, so new partials no longer schedule
        // the quiet check.
        override fun onBeginningOfSpeech() {
            endMillis = 0L
            lastLoudMillis = System.currentTimeMillis()
        }

        override fun onRmsChanged(rmsdB: Float) {
            if (priming || !detecting) return
            // Example: a level of 2.5 leaves lastLoudMillis unchanged and 4.0 refreshes it, while
            // the wave view gets every level.
            if (rmsdB > LOUD_DB) lastLoudMillis = System.currentTimeMillis()
            overlayService.speechController.waveView?.setLevel(rmsdB)
        }

        override fun onBufferReceived(buffer: ByteArray?) {}

        override fun onEndOfSpeech() {
            if (priming || !detecting) return
            endMillis = System.currentTimeMillis()
            val task = SpeechFinalizeRunnable(isDone, this@SpeechRecognizerManager, markDone, 0)
            silenceTask = task
            // The 500 ms task runs with this session's accessors; cancelAllTimers removes it
            // through silenceTask.
            handler.postDelayed(task, 500L)
        }

        // The checks run in order: warm-up, then the ignore flag, then finished or idle sessions.
        // Only then does a pending partial win over the error; for example, an error after the
        // partial "turn on the light" delivers that text.
        override fun onError(error: Int) {
            if (priming) {
                endPriming()
                return
            }
            if (ignoreNextError) {
                ignoreNextError = false
                return
            }
            if (!detecting || isDone.invoke() as Boolean) return
            if (lastPartial.isNotBlank()) {
                finishWithText(lastPartial, isDone, markDone)
                return
            }
            cancelAllTimers()
            detecting = false
            markDone.invoke()
            overlayService.handleSttError(error)
        }

        override fun onResults(results: Bundle?) {
            if (priming || !detecting) return
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            if (!text.isNullOrBlank()) {
                finishWithText(text, isDone, markDone)
            } else if (lastPartial.isNotBlank()) {
                finishWithText(lastPartial, isDone, markDone)
            } else if (!(isDone.invoke() as Boolean)) {
                cancelAllTimers()
                detecting = false
                markDone.invoke()
                overlayService.handleSttError(SpeechRecognizer.ERROR_NO_MATCH)
            }
        }

        override fun onPartialResults(partialResults: Bundle?) {
            if (priming || !detecting) return
            val text = partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
            // A repeated identical partial returns early, so it does not restart the 2.5 s timer.
            if (text.isNullOrBlank() || text == lastPartial) return
            lastPartial = text
            recognizedText = text
            overlayService.speechController.resultText?.text = text
            // No new words for 2.5 s counts as the end of the sentence.
            noNewTextTask?.let { handler.removeCallbacks(it) }
            val task = BackgroundTask(isDone, this@SpeechRecognizerManager, markDone, 3)
            noNewTextTask = task
            handler.postDelayed(task, 2500L)
            // endMillis is nonzero only after onEndOfSpeech. In that case each new partial also
            // schedules a check 700 ms later.
            if (endMillis > 0L) {
                handler.postDelayed(SpeechFinalizeRunnable(isDone, this@SpeechRecognizerManager, markDone, 2), QUIET_MS)
            }
        }

        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    init {
        // After the listener above exists, which the recognizer is given.
        createRecognizer()
    }

    companion object {
        private const val TAG = "SpeechRecognizerManager"
        /**
         * Counted from startListening, not from the last speech.
         */
        private const val SESSION_TIMEOUT_MS = 20000L
        private const val QUIET_MS = 700L
        private const val LOUD_DB = 3f
    }
}
