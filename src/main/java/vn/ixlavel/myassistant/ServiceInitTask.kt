/*
 * Runs delayed startup steps picked by kind. Kinds 0 and 1 both call startOnce with the same start
 * time. Kind 2 builds the player, the YouTube controller, the command processor with its Spotify
 * callbacks and the phone handler, registers the payment receiver and marks the player ready. Any
 * other kind treats target as an audio event dispatcher. If kind 2 throws, it clears
 * startScheduled and posts a kind 1 task three seconds later with the unchanged startTime, so
 * timing logs still measure from the first attempt.
 */
package vn.ixlavel.myassistant

import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import vn.ixlavel.myassistant.overlay.YoutubeOverlayController
import vn.ixlavel.myassistant.phone.PhoneCallHandler

/**
 * Runnable chạy sau delay; [kind] 2 khởi tạo phần nặng của [OverlayService] và tự thử lại khi lỗi.
 */
class ServiceInitTask(
    private val target: Any,
    private val kind: Int,
    private val startTime: Long
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                target as OverlayService
                target.startOnce(startTime)
            }
            1 -> {
                target as OverlayService
                target.startOnce(startTime)
            }
            2 -> {
                target as OverlayService
                try {
                    val ctx = target.applicationContext
                    target.player = MyPlayer.getInstance(ctx)
                    target.player?.stateCallback = OverlayCallback(target, 2)
                    target.youtubeController = YoutubeOverlayController(target)
                    target.processor = CommandProcessor(target.applicationContext)
                    target.processor.onSpotifyChoiceNeeded = OverlayCallback(target, 3)
                    target.processor.onSpotifyReadyToPlay = OverlayResultCallback(target, 0)
                    target.phoneCallHandler = PhoneCallHandler(target.applicationContext)
                    // Registration has its own try, so a receiver failure is logged without
                    // undoing the setup above or blocking isPlayerReady.
                    try {
                        val filter = IntentFilter().apply {
                            addAction("vn.ixlavel.myassistant.action.CHAT_QUOTA_CHANGED")
                            addAction("vn.ixlavel.myassistant.action.PAYMENT_SUCCESS")
                        }
                        // RECEIVER_NOT_EXPORTED keeps other apps from sending these two actions to
                        // the receiver.
                        ContextCompat.registerReceiver(target, target.paymentReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
                    } catch (e: Exception) {
                        Logger.logMessage("BootTiming", "payment receiver register: ${e.message}")
                    }
                    // This line runs only after every step above has finished without throwing.
                    target.isPlayerReady = true
                    // The log shows elapsed time, so a startTime 450 ms ago logs "+450ms".
                    Logger.logMessage("BootTiming", "OverlayService heavy-ready +${System.currentTimeMillis() - startTime}ms")
                } catch (e: Exception) {
                    // The flag is cleared before the retry is posted, so the flag does not report
                    // a start as scheduled when the retry runs.
                    target.startScheduled.set(false)
                    Logger.logMessage("BootTiming", "heavy init FAILED: ${e.message}")
                    target.delayHandler.postDelayed(ServiceInitTask(target, 1, startTime), 3000L)
                }
            }
            else -> {
                target as AudioRendererEventListener.EventDispatcher
                // startTime is passed on unchanged as the argument here.
                target.positionAdvancing(startTime)
            }
        }
    }
}
