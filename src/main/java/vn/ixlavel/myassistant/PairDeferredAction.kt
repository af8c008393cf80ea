/*
 * Wraps a no-argument action whose kind picks what to do with owner and target. It can launch
 * Spotify playback in the overlay's scope, remove a view from a WindowManager, post work on the
 * overlay's delay handler, or run two actions one after the other. The last branch handles a
 * speech-recognition timeout. It uses the shared hasResult flag so that a session already answered
 * gets neither a second result nor an error.
 */
package vn.ixlavel.myassistant

import android.speech.SpeechRecognizer
import android.util.Log
import android.view.View
import android.view.WindowManager
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import vn.ixlavel.myassistant.music.spotify.SpotifySearchItem

/**
 * Tác vụ không tham số; [kind] chọn việc cần làm với [owner] và [target].
 * Nhánh cuối xử lý hết giờ chờ nhận dạng giọng nói.
 */
class PairDeferredAction(private val kind: Int, private val owner: Any?, private val target: Any?) : Function0<Any> {
    override fun invoke(): Any = when (kind) {
        0 -> {
            owner as OverlayService
            // launch returns at once, so invoke finishes before playback starts.
            owner.scope.launch {
                playSpotifyAfterAnnouncement(owner, target as SpotifySearchItem)
            }
            Unit
        }
        1 -> {
            owner as WindowManager
            // A failed removal, such as a view that is not attached, is only logged, so the caller
            // goes on.
            try {
                owner.removeView(target as View)
            } catch (e: Exception) {
                Log.w("ChatTopUpUi", "removeView failed", e)
            }
            Unit
        }
        2 -> {
            owner as OverlayService
            owner.delayHandler.post(ActionRunnable(1, target as Function0<Unit?>))
            Unit
        }
        3 -> {
            owner as OverlayService
            owner.delayHandler.post(target as Runnable)
            Unit
        }
        // owner may be null, and then only target runs; otherwise owner runs first and target
        // second.
        4 -> {
            (owner as Function0<*>?)?.invoke()
            (target as PairDeferredAction).invoke()
            Unit
        }
        else -> {
            owner as SpeechRecognizerManager
            val hasResult = target as Ref.BooleanRef
            Logger.logMessage("MyService", "Quá 20 giây không có kết quả hoặc lỗi")
            // A partial transcript wins over a timeout error, and a whitespace-only partial counts
            // as silence.
            if (owner.lastPartial.isNotBlank()) {
                val bestPartial = owner.lastPartial.trim()
                if (bestPartial.isNotEmpty() && !hasResult.element) {
                    // The flag is set before the hand-off, so any later timer or callback that
                    // checks it skips delivery.
                    hasResult.element = true
                    owner.cancelAllTimers()
                    owner.overlayService.handleSpeechResult(bestPartial)
                    owner.cancelRecognition()
                }
            } else {
                Logger.logMessage("SpeechRecognizerManager", "Im lặng quá lâu — báo SPEECH_TIMEOUT")
                if (!hasResult.element) {
                    owner.cancelAllTimers()
                    owner.ready = false
                    owner.detecting = false
                    // These flags are set before the error is reported and the recognizer is
                    // cancelled, so they are already in place when those calls run.
                    owner.ignoreNextError = true
                    owner.overlayService.handleSttError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)
                    // A failure to cancel is logged and not thrown, because the timeout has
                    // already been reported.
                    try {
                        owner.recognizer?.cancel()
                    } catch (e: Exception) {
                        Log.w("SpeechRecognizerManager", "cancel after notifyError: ${e.message}")
                    }
                }
            }
            Unit
        }
    }
}
