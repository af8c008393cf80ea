/*
 * Decides when speech recognition should stop waiting and commit its last partial result, with one
 * timed step per kind. Each kind rechecks the stop condition, which returns true once the session
 * is over, so a run that arrives late does nothing. Kind 0 polls every 500 ms and commits when it
 * is quiet long enough, or when 2500 ms have passed since endMillis. If there is no partial yet,
 * it stops listening and schedules kind 1 for one last check.
 */
package vn.ixlavel.myassistant

import android.speech.SpeechRecognizer
import android.util.Log

class SpeechFinalizeRunnable(
    private val stopCondition: FlagAccessor,
    private val manager: SpeechRecognizerManager,
    private val onFinal: FlagAccessor,
    private val kind: Int
) : Runnable {
    override fun run() {
        val stopCond = stopCondition
        val speechManager = manager
        when (kind) {
            0 -> {
                if (!(stopCond.invoke() as Boolean)) {
                    val elapsed = System.currentTimeMillis() - speechManager.endMillis
                    // If endMillis was 1000 ms ago and it is not yet quiet, the task re-posts
                    // itself about three more times before elapsed reaches 2500 ms and the finish
                    // is forced.
                    val forceFinish = elapsed >= 2500L
                    if (!speechManager.lastPartial.isBlank()) {
                        if (!speechManager.isQuietLongEnough() && !forceFinish) {
                            // The shared silenceTask is re-posted rather than a new runnable, so
                            // polling keeps going through the manager's own instance.
                            val silenceTask = speechManager.silenceTask!!
                            speechManager.handler.postDelayed(silenceTask, 500L)
                        } else {
                            if (forceFinish) Logger.logMessage("SpeechRecognizerManager", "Vượt trần chờ 2500ms (có thể do ồn nền) → ép finalize")
                            speechManager.finishWithText(speechManager.lastPartial, stopCond, onFinal)
                        }
                    } else {
                        // A failure to stop is only logged, so the follow-up check below is still
                        // scheduled.
                        try { speechManager.recognizer?.stopListening() } catch (t: Exception) { Log.w("SpeechRecognizerManager", "stopListening during finalize: ${t.message}") }
                        speechManager.handler.postDelayed(SpeechFinalizeRunnable(stopCond, speechManager, onFinal, 1), 500L)
                    }
                }
            }
            1 -> {
                // In this final check any non-blank partial is committed regardless of quiet time;
                // with no text at all, a no-match error is reported instead.
                if (!(stopCond.invoke() as Boolean) && !speechManager.lastPartial.isBlank()) {
                    speechManager.finishWithText(speechManager.lastPartial, stopCond, onFinal)
                } else if (!(stopCond.invoke() as Boolean)) {
                    speechManager.overlayService.handleSttError(SpeechRecognizer.ERROR_NO_MATCH)
                }
            }
            else -> {
                // Other kinds commit only when the partial is non-blank and already quiet long
                // enough, and they never reschedule.
                if (!(stopCond.invoke() as Boolean) && !speechManager.lastPartial.isBlank() && speechManager.isQuietLongEnough()) {
                    Logger.logMessage("SpeechRecognizerManager", "Post-end stable partial → " + speechManager.lastPartial.trim())
                    speechManager.finishWithText(speechManager.lastPartial, stopCond, onFinal)
                }
            }
        }
    }
}
