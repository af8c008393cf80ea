package vn.ixlavel.myassistant

// Runs on the overlay handler; kind selects what is done with the message.
class OverlayTask : Runnable {
    val kind: Int
    val service: OverlayService
    val message: String

    /**
     * Kinds: 0 replays the text as a voice command, 1 shows it, 2 reports an AI error aloud, and
     * any other value speaks it and then runs action 16.
     */
    override fun run() {
        val service: OverlayService = this.service
        when (this.kind) {
            0 -> {
                // A command that arrives before the player is ready is dropped, not queued.
                if (service.isPlayerReady) {
                    service.simulateVoiceCommand(this.message)
                }
            }
            1 -> {
                service.showFeedbackText(this.message)
            }
            2 -> {
                // The known error codes get localized text (App Check and network failures share
                // one); any other message is shown and spoken as is. Each branch marks a farewell
                // pending and ends with its own action: 6 for login, 7 for quota, 8 otherwise.
                if (this.message == "UNAUTHENTICATED") {
                    val string: String = service.getString(R.string.ai_login_required)
                    service.showFeedbackText(string)
                    service.isFarewellPending = true
                    Speech.getInstance(service.applicationContext).speak(
                        string,
                        true,
                        true,
                        null,
                        OverlayServiceAction(service, 6),
                    )
                } else if (this.message == "RESOURCE_EXHAUSTED") {
                    val string: String = service.getString(R.string.ai_quota_exhausted)
                    service.showFeedbackText(string)
                    service.isFarewellPending = true
                    Speech.getInstance(service.applicationContext).speak(
                        string,
                        true,
                        true,
                        null,
                        OverlayServiceAction(service, 7),
                    )
                } else {
                    val str: String = if (this.message == "APP_CHECK_FAILED" || this.message == "NETWORK_ERROR") service.getString(R.string.ai_connection_error) else this.message
                    service.showFeedbackText(str)
                    service.isFarewellPending = true
                    Speech.getInstance(service.applicationContext).speak(
                        str,
                        true,
                        true,
                        null,
                        OverlayServiceAction(service, 8),
                    )
                }
            }
            else -> {
                service.speakThen(this.message, OverlayServiceAction(service, 16))
            }
        }
    }

    /**
     * text is the command, the feedback or the error code, depending on kind.
     */
    constructor(overlayService: OverlayService, text: String, kind: Int) {
        this.kind = kind
        this.service = overlayService
        this.message = text
    }
}
