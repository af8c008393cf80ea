/*
 * Delayed steps for OverlayService, with kind choosing which one runs; many read the service's
 * flags again when they fire, so a step whose condition has lapsed does nothing. Kinds 3 and 5
 * re-prompt for a pending Spotify choice or call confirmation and arm 15-second timeouts, kinds 8
 * and 6, that cancel it if it is still pending. Kind 9 schedules kind 14 to keep an AI
 * conversation listening. The tasks stored in pendingChoiceCleanup, pendingConfirmCleanup and
 * pendingCommandTimeout let a newer step replace an older one instead of stacking.
 */
package vn.ixlavel.myassistant

import android.content.Context
import android.os.Handler
import android.util.Log
import android.view.View

class OverlayTimeoutTask : Runnable {
    val kind: Int
    val service: OverlayService
    override fun run() {
        val service: OverlayService = this.service
        when (this.kind) {
            0 -> {
                // Shows LISTENING only while no speech result has been handled; if one already
                // was, the retry flag is cleared instead.
                if (!service.isSpeechResultHandled) {
                    service.showSpeechState("LISTENING")
                } else {
                    service.retryListenPending = false
                }
            }
            1 -> {
                // Watchdog: with no result yet and LISTENING still visible,
                // listening is cancelled and playback resumes unless YouTube is playing.
                if (!service.isSpeechResultHandled) {
                    val view: View? = service.speechController.overlayViews.get("LISTENING") as View?
                    if (view != null && view.getVisibility() == View.VISIBLE) {
                        Log.w("OverlayService", "Watchdog: quá 22s không có kết quả → đóng LISTENING")
                        service.getSpeechManager().cancelListening()
                        // Music resumes only when YouTube is not playing and a player exists;
                        // stopListening runs in either case.
                        if (!service.isYoutubePlaying() && service.player != null) {
                            service.getPlayer().resume(true)
                        }
                        service.speechController.stopListening()
                    }
                }
            }
            2 -> {
                // Kinds 2, 9, 10, 12 and 13 clear isFarewellPending first, so later steps no
                // longer see a farewell in progress.
                service.isFarewellPending = false
                service.endAiSession()
            }
            3 -> {
                if (service.isSpotifyChoicePending) {
                    val handler: Handler = service.delayHandler
                    // Simulated input gets a 5-second text prompt and voice input reopens
                    // LISTENING; both then arm the kind 8 cancel 15 seconds out.
                    if (service.isSimulatedInput) {
                        service.feedbackController
                            .showMessage(service.getString(R.string.spotify_wait_choice), 5000L)
                        // Removing the stored task first stops an older cancel from firing early:
                        // with prompts at 0 s and 10 s, the wait ends at 25 s, not 15 s.
                        val previous: OverlayTimeoutTask? = service.pendingChoiceCleanup
                        if (previous != null) {
                            handler.removeCallbacks(previous)
                        }
                        val cleanupTask: OverlayTimeoutTask = OverlayTimeoutTask(service, 8)
                        service.pendingChoiceCleanup = cleanupTask
                        handler.postDelayed(cleanupTask, 15000L)
                    } else {
                        service.speechController.showOverlay("LISTENING")
                        val previous: OverlayTimeoutTask? = service.pendingChoiceCleanup
                        if (previous != null) {
                            handler.removeCallbacks(previous)
                        }
                        val cleanupTask: OverlayTimeoutTask = OverlayTimeoutTask(service, 8)
                        service.pendingChoiceCleanup = cleanupTask
                        handler.postDelayed(cleanupTask, 15000L)
                    }
                }
            }
            4 -> service.speechController.stopListening()
            // Same re-prompt as kind 3, but for a pending call, using the call-confirm message and
            // keeping kind 6 in pendingConfirmCleanup.
            5 -> if (service.isPhoneCallPending) {
                val handler: Handler = service.delayHandler
                if (service.isSimulatedInput) {
                    service.feedbackController
                        .showMessage(service.getString(R.string.test_voice_command_call_confirm), 5000L)
                    val previous: OverlayTimeoutTask? = service.pendingConfirmCleanup
                    if (previous != null) {
                        handler.removeCallbacks(previous)
                    }
                    val confirmTask: OverlayTimeoutTask = OverlayTimeoutTask(service, 6)
                    service.pendingConfirmCleanup = confirmTask
                    handler.postDelayed(confirmTask, 15000L)
                } else {
                    service.speechController.showOverlay("LISTENING")
                    val previous: OverlayTimeoutTask? = service.pendingConfirmCleanup
                    if (previous != null) {
                        handler.removeCallbacks(previous)
                    }
                    val confirmTask: OverlayTimeoutTask = OverlayTimeoutTask(service, 6)
                    service.pendingConfirmCleanup = confirmTask
                    handler.postDelayed(confirmTask, 15000L)
                }
            }
            6 ->
                if (service.isPhoneCallPending) {
                    Logger.logMessage("OverlayService", "Xác nhận gọi: không phản hồi → hủy")
                    service.clearPhoneCall(true)
                    service.speakThen(
                        service.getString(R.string.call_cancelled),
                        OverlayServiceAction(service, 12)
                    )
                }
            7 -> if (service.isAiConversation) {
                Logger.logMessage("OverlayService", "AI hội thoại: không có phản hồi → kết thúc phiên")
                service.endAiSession()
            }
            // Spotify counterpart of kind 6: clears the choice, speaks the same call_cancelled
            // text and then runs OverlayServiceAction kind 11.
            8 -> if (service.isSpotifyChoicePending) {
                Logger.logMessage("OverlayService", "Chọn Spotify: không phản hồi → hủy")
                service.clearSpotifyChoice(true)
                service.speakThen(
                    service.getString(R.string.call_cancelled),
                    OverlayServiceAction(service, 11)
                )
            }
            9 -> {
                service.isFarewellPending = false
                if (service.isAiConversation) {
                    // Cancels any earlier command timeout, then stores kind 14 in
                    // pendingCommandTimeout and posts it after 600 ms.
                    service.cancelPendingCommandTimeout()
                    val continueTask: OverlayTimeoutTask = OverlayTimeoutTask(service, 14)
                    service.pendingCommandTimeout = continueTask
                    service.delayHandler.postDelayed(continueTask, 600L)
                }
            }
            10 -> {
                service.isFarewellPending = false
                val applicationContext: Context = service.applicationContext
                // Shown with the application context plus the service's payment and window
                // managers; the AI session is ended right after.
                ChatTopUpUi.showTopUpDialog(applicationContext, service.paymentManager, service.windowManager)
                service.endAiSession()
            }
            11 -> service.clearSimulatedIfIdle()
            12 -> {
                service.isFarewellPending = false
                service.showAccountLoginDialog()
                service.endAiSession()
            }
            13 -> {
                service.isFarewellPending = false
                if (service.isAiConversation) {
                    service.endAiSession()
                } else if (!service.isYoutubePlaying()) {
                    service.getPlayer().resume(true)
                }
            }
            // Runs only while the AI conversation lasts: a 5-second prompt for simulated input or
            // the LISTENING overlay otherwise, and scheduleAiTimeout in both cases.
            14 -> if (service.isAiConversation) {
                if (service.isSimulatedInput) {
                    service.feedbackController
                        .showMessage(service.getString(R.string.test_voice_command_ai_continue), 5000L)
                    service.scheduleAiTimeout()
                } else {
                    service.speechController.showOverlay("LISTENING")
                    service.scheduleAiTimeout()
                }
            }
            15 -> OverlayService.Companion.ensureStarted(service)
            else -> {
                service.getPlayer().resume(false)
                service.clearSimulatedIfIdle()
                service.stopSpeechOverlay()
            }
        }
    }

    constructor(overlayService: OverlayService, kind: Int) {
        this.kind = kind
        this.service = overlayService
    }
}
