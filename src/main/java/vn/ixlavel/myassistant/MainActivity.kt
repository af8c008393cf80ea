/*
 * Entry activity that routes its launch intent: an AI chat prompt is handled first, then a
 * purchase request, and otherwise it opens MusicActivity. The same order runs from onCreate and
 * onNewIntent. When a chat or purchase is handled, the activity finishes right away, and the
 * requests continue through ChatManager and PaymentManager.
 */
package vn.ixlavel.myassistant

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import vn.ixlavel.myassistant.payment.PayOSPaymentManager

class MainActivity : AppCompatActivity() {
    private val chatManager = ChatManager()
    private val paymentManager = PaymentManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.logMessage("111-MainActivity onCreate", "------------++++++++++++++------------++++++++++++++")
        super.onCreate(savedInstanceState)
        // A recreated instance finishes immediately, so an intent is never handled twice after a
        // configuration change or process restore.
        if (savedInstanceState != null) {
            finish()
            return
        }
        AppVersionHelper.syncVersionCode(applicationContext)

        // This cast throws ClassCastException if the provider is not a PayOSPaymentManager.
        paymentManager.getProvider() as PayOSPaymentManager

        // ✅ Xử lý AI chat trước (ưu tiên cao nhất)
        if (handleAiChatIntent()) {
            finish()
            return
        }

        if (handlePurchaseIntent()) {
            finish()
            return
        }

        // Posting to the main looper delays the launch until onCreate has returned. This activity
        // itself is not finished on this path.
        Handler(Looper.getMainLooper()).post { openMusicActivity(false, false) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so the handlers below read the new extras instead of the
        // launch intent's.
        setIntent(intent)

        // ✅ Xử lý AI chat trước
        if (handleAiChatIntent()) {
            finish()
            return
        }

        if (handlePurchaseIntent()) {
            finish()
            return
        }

        Handler(Looper.getMainLooper()).post { openMusicActivity(false, false) }
    }

    /**
     * ✅ HELPER: Xử lý intent chứa AI chat
     */
    private fun handleAiChatIntent(): Boolean {
        // A missing or whitespace-only prompt yields false, which lets the purchase check run
        // next.
        val prompt = intent.getStringExtra("extra_ai_chat_prompt").orEmpty().trim()
        if (prompt.isEmpty()) return false

        Logger.logMessage("MainActivity", "AI chat request: $prompt")

        val onAiResponse = AiResponseLogger()

        // Sends the prompt with empty history and no streaming listener. The full reply goes to
        // AiResponseLogger, errors are ignored, and the method returns true without waiting for
        // the reply.
        chatManager.sendPrompt(
            context = this,
            promptText = prompt,
            history = emptyList<Any>(),
            chunkListener = null,
            completeListener = onAiResponse::invoke,
            onError = { }
        )
        return true
    }

    private fun handlePurchaseIntent(): Boolean {
        // Defaults to 0, so a missing amount extra fails the amount > 0 check below.
        val amount = intent.getIntExtra("extra_purchase_amount", DEFAULT_VALUE)
        val packageName = intent.getStringExtra("extra_purchase_package").orEmpty().trim()
        if (amount <= 0 || packageName.isEmpty()) return false

        Logger.logMessage("MainActivity", "Purchase request: amount=$amount package=$packageName")

        paymentManager.getProvider()
        // The second callback finishes the activity, and the first does nothing.
        paymentManager.purchase(
            applicationContext,
            amount,
            packageName,
            { },
            { finish() }
        )
        return true
    }

    companion object {
        private const val DEFAULT_VALUE = 0
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is added to the intent. start_listening always mirrors
     * fromVoiceAssist, and first_setup is only added when it is true, after the setup-in-progress
     * flag has been stored.
     */
    fun openMusicActivity(fromVoiceAssist: Boolean, firstSetup: Boolean) {
        if (firstSetup) AppVersionHelper.setSetupInProgress(this, true)
        val activityIntent = Intent(this, MusicActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra("from_voice_assist", fromVoiceAssist)
            putExtra("start_listening", fromVoiceAssist)
            if (firstSetup) putExtra("first_setup", true)
        }
        startActivity(activityIntent)
    }
}
