/*
 * Applies one AI reply for OverlayService. It adds the user turn and the reply to the service's
 * shared chatHistory and trims that history. When a balance arrives, it refreshes the quota label.
 * It then shows and speaks the reply. All state it changes belongs to the service and the
 * service's speechController.
 */
package vn.ixlavel.myassistant

import android.os.SystemClock
import android.widget.TextView

class ChatResponseTask(
    private val service: OverlayService,
    private val userText: String,
    private val reply: String,
    private val online: Boolean,
    private val balance: Int?
) : Runnable {
    override fun run() {
        val mService = service
        Logger.logMessage("OverlayService", "AI response | online=${online} | balance=${balance} | ${reply}")
        val userMsg = userText.trim()
        val cleanReply = reply.trim()
        // Blank turns are skipped, so the history holds only non-empty, trimmed text; the reply
        // that is shown and spoken is the untrimmed one.
        if (userMsg.isNotEmpty()) {
            mService.chatHistory.add(Pair("user", userMsg))
        }
        if (cleanReply.isNotEmpty()) {
            mService.chatHistory.add(Pair("model", cleanReply))
        }
        // Drops the oldest entries until at most 12 remain; e.g. 11 entries plus a user/model pair
        // makes 13, so the first entry is removed.
        while (mService.chatHistory.size > 12) {
            mService.chatHistory.removeAt(0)
        }
        // A null balance means no quota update. The stored quota info and timestamp change only if
        // the LISTENING overlay and its quota TextView both exist.
        balance?.also { value ->
            val controller = mService.speechController
            // Update the quota label on the listening view, if it is shown
            val listeningView = controller.overlayViews["LISTENING"]
            if (listeningView != null) {
                val quotaView = listeningView.findViewById<TextView>(R.id.txtChatQuota)
                if (quotaView != null) {
                    controller.quotaInfo = ChatQuotaHelper.updateBalance(value, controller.quotaInfo)
                    controller.quotaCheckedAt = SystemClock.elapsedRealtime()
                    // The bind is posted to the view's message queue after quotaInfo has been
                    // stored, so it reads the updated value.
                    quotaView.post { controller.bindQuotaText(quotaView, controller.quotaInfo) }
                }
            }
        }
        mService.showFeedbackText(reply)
        mService.isFarewellPending = true
        val applicationContext = mService.applicationContext
        Speech.getInstance(applicationContext).speak(reply, true, true, null, mService.runnableOverlayDone)
    }
}
