/*
 * Handles taps on the speech overlay's controls, with kind, fixed at construction, selecting the
 * action, and every branch except kind 1 works through the controller's overlayService. Kind 0
 * detects a double tap using the controller's lastEventTime. Kinds 1 to 3 show the listening
 * overlay, the user guide or the settings screen, and any other kind opens the top-up dialog.
 */
package app.overlay

import android.content.Intent
import android.util.Log
import android.view.View

import vn.ixlavel.myassistant.ChatTopUpUi
import vn.ixlavel.myassistant.Logger
import vn.ixlavel.myassistant.SettingsActivity
import vn.ixlavel.myassistant.overlay.SpeechOverlayController

class OverlayClickListener internal constructor(private val controller: SpeechOverlayController, private val kind: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (this.kind) {
            0 -> {
                val currentTime = System.currentTimeMillis()
                // A second tap within 450 ms counts as a double tap
                if (currentTime - controller.lastEventTime < 450L) {
                    // Resetting to 0 stops a third quick tap from counting as another double tap:
                    // taps at 1000 and 1300 ms trigger, and a tap at 1500 ms is only recorded.
                    controller.lastEventTime = 0L
                    val service = controller.overlayService
                    Logger.logMessage("OverlayService", "Nh\u1ea5n \u0111\u00fap overlay LISTENING \u2014 d\u1eebng TTS v\u00e0 \u0111\u00f3ng")
                    service.stopSpeech(false)
                    service.getSpeechManager().stop()
                    service.cancelDismissTask()
                    service.cancelDelayedTask()
                    service.speechController.stopListening()
                    // Once speech, tasks and listening are stopped, an AI conversation gets a new
                    // timeout; otherwise the player resumes unless YouTube is playing.
                    if (service.isAiConversation) {
                        service.scheduleAiTimeout()
                    } else if (!service.isYoutubePlaying()) {
                        service.getPlayer().resume(true)
                    }
                } else {
                    controller.lastEventTime = currentTime
                }
                return
            }
            1 -> {
                Log.d("showOverlay", "---MIC \u0111\u01b0\u1ee3c nh\u1ea5n")
                controller.showOverlay("LISTENING")
                return
            }
            2 -> {
                controller.overlayService.showUserGuide()
                return
            }
            3 -> {
                val service = controller.overlayService
                // The flag is set before speech and listening are stopped, and the player resumes
                // only when a current player exists.
                service.speechController.listening = true
                service.getSpeechManager().stop()
                if (service.currentPlayer != null) {
                    service.getPlayer().resume(true)
                }
                service.speechController.stopListening()
                val intent = Intent(service, SettingsActivity::class.java)
                // NEW_TASK lets the activity start from the service context, which has no task of
                // its own.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                service.startActivity(intent)
                return
            }
            else -> {
                val service = controller.overlayService
                service.getSpeechManager().stop()
                val applicationContext = service.getApplicationContext()
                val windowManager = service.getWindowManager()
                ChatTopUpUi.showTopUpDialog(applicationContext, service.paymentManager, windowManager)
                return
            }
        }
    }
}
