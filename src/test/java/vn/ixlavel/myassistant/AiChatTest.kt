/*
 * Robolectric tests of AI chat, started by voice through OverlayService and by intent through
 * MainActivity, against a local StandinServer that answers as the chat relay. Users sign in to
 * FirebaseAuth with a Google credential. Their chat balance sits in the Firestore document
 * users/{email}, which the tests read back to see what each answer spent. say() feeds recognizer
 * results, spoken reads what TextToSpeech was asked to say, and waitUntil advances the main looper
 * while work on other threads finishes. The tests cover the conversation loop, errors that end a
 * session, and how the quota label caches the balance.
 */
package vn.ixlavel.myassistant

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowWindowManagerImpl
import standin.server.StandinServer

/** Issue 11: AI chat by voice and by intent against the stand-in chat relay. */
@RunWith(RobolectricTestRunner::class)
class AiChatTest {
    private val app get() = ApplicationProvider.getApplicationContext<MyApp>()
    private lateinit var server: StandinServer

    /**
     * The quota cache is cleared so a value left by an earlier test cannot show. The server, voice
     * permissions, overlay permission and recognizer are all ready before any service starts.
     */
    @Before
    fun setUp() {
        // The app's process starts with no quota cached.
        ChatQuotaHelper.cachedQuota = null
        server = StandinServer.start()
        PhoneHost.grantVoice()
        ShadowSettings.setCanDrawOverlays(true)
        PhoneHost.installRecognizer()
    }

    @After
    fun tearDown() {
        // Signing out leaves the next test starting signed out.
        FirebaseAuth.getInstance().signOut()
        server.stop()
    }

    /** Signs a new user in, with [chats] in users/{email}.chat_balance when given. */
    private fun signIn(chats: Long?): String {
        // A random email gives each test a users document that no other test touched.
        val email = "ai-${UUID.randomUUID()}@example.com"
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(email, null))
        // With null, no document is written at all, as for a new user.
        if (chats != null) FirebaseFirestore.getInstance().collection("users").document(email).set(mapOf("chat_balance" to chats))
        idle()
        return email
    }

    private fun balance(email: String): Long? {
        val task = FirebaseFirestore.getInstance().collection("users").document(email).get()
        idle()
        // Null when the document or the field is missing.
        return task.result.getLong("chat_balance")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Up to 300 rounds, each 50 ms of looper time plus 10 ms of real sleep, so about 15 s of
     * looper time. The failure message includes the spoken texts and the relay's last request.
     */
    private fun waitUntil(what: String, done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what; spoken=$spoken request=${server.chat.lastRequest}")
    }

    private fun startService(): OverlayService {
        val service = Robolectric.buildService(OverlayService::class.java, Intent().putExtra("LAYOUT_TYPE", "MIC"))
            .create().startCommand(0, 1).get()
        idle()
        assertTrue(service.isPlayerReady)
        // The phone's speech engine has bound.
        val speech = Speech.getInstance(app)
        // Delivers the engine's init callback with SUCCESS by hand when Speech has not seen it
        // yet.
        if (!speech.initialized) shadowOf(speech.tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        idle()
        return service
    }

    private val spoken: List<String>
        get() = shadowOf(Speech.getInstance(app).tts).spokenTextList

    /** The user taps the bubble and says [text]. */
    private fun say(service: OverlayService, text: String) {
        // LISTENING is shown first so the service starts recognition. The results then go to the
        // latest recognizer.
        service.speechController.showOverlay("LISTENING")
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
    }

    private fun listeningShown(service: OverlayService) =
        service.speechController.overlayViews["LISTENING"]?.visibility == View.VISIBLE

    private fun quotaText(service: OverlayService) =
        service.speechController.overlayViews["LISTENING"]!!.findViewById<TextView>(R.id.txtChatQuota).text.toString()

    /**
     * Collects the text of every visible TextView across all windows, skipping any hidden subtree.
     */
    private fun overlayTexts(): List<String> {
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        val texts = ArrayList<String>()
        fun collect(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) texts.add(v.text.toString())
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i))
        }
        windows.views.forEach { collect(it) }
        return texts
    }

    @Test
    fun askByVoice_answerIsStreamedShownSpokenAndTheConversationGoesOn() {
        // Three chats: each answer spends one, so two questions leave one.
        val email = signIn(chats = 3)
        val service = startService()

        say(service, "thủ đô của nước Pháp là gì")
        // Until the answer arrives, the result text shows the thinking message.
        assertEquals(app.getString(R.string.ai_thinking), service.speechController.resultText?.text.toString())
        // The relay's answer repeats the question, so its arrival shows up in the spoken list.
        waitUntil("the answer") { spoken.any { it.contains("thủ đô của nước Pháp là gì") } }
        val answer = spoken.last()
        assertEquals("Bạn hỏi: thủ đô của nước Pháp là gì", answer.trim())
        assertEquals(answer, service.speechController.resultText?.text.toString())
        // One chat spent: 3 becomes 2.
        assertEquals(2L, balance(email))
        // The history holds one user turn and one model turn.
        assertEquals(listOf("user", "model"), service.chatHistory.map { it.first })
        assertEquals(app.getString(R.string.chat_quota_free, 2), quotaText(service))

        // The spoken answer ends: LISTENING opens again for the next turn, which sends the history.
        waitUntil("LISTENING again") { listeningShown(service) }
        assertTrue(service.isAiConversation)
        say(service, "còn nước Đức thì sao")
        waitUntil("the second answer") { spoken.last().contains("nước Đức") }
        // The second request carries the two turns from the first exchange.
        assertEquals(2, server.chat.lastRequest.getJSONArray("history").length())
        assertEquals(1L, balance(email))

        // "Dừng lại" ends the conversation with the farewell.
        waitUntil("LISTENING again") { listeningShown(service) }
        say(service, "dừng lại")
        // The farewell spends nothing: the balance stays at 1 and the history is cleared.
        waitUntil("the farewell") { spoken.last() == app.getString(R.string.ai_stop_farewell) }
        waitUntil("the end of the session") { !service.isAiConversation }
        assertTrue(service.chatHistory.isEmpty())
        assertEquals(1L, balance(email))
    }

    @Test
    fun askByIntent_mainActivitySendsThePromptAndFinishes() {
        val email = signIn(chats = 2)
        // The prompt has surrounding spaces; the relay receives it trimmed.
        val intent = Intent(app, MainActivity::class.java).putExtra("extra_ai_chat_prompt", "  kể một câu chuyện ngắn ")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).create().get()
        // The activity finishes at once. The request carries on, and it is seen when the balance
        // drops from 2 to 1.
        assertTrue(activity.isFinishing)
        waitUntil("the relay's answer") { balance(email) == 1L }
        assertEquals("kể một câu chuyện ngắn", server.chat.lastRequest.getString("prompt"))
    }

    /** Asks by voice and waits until the session has ended; answers what was spoken last. */
    private fun askAndWaitForTheEnd(service: OverlayService, question: String): String {
        say(service, question)
        waitUntil("the end of the session") { !service.isAiConversation }
        return spoken.last()
    }

    @Test
    fun errors_notSignedIn_noChats_serverAndConnectionErrors_endOnTheirMessages() {
        // No user has signed in yet.
        val service = startService()
        // Not signed in (no Google account either): the login notice.
        assertEquals(app.getString(R.string.ai_login_required), askAndWaitForTheEnd(service, "hôm nay trời thế nào"))
        assertTrue(overlayTexts().contains(app.getString(R.string.account_not_logged_in_title)))
        // Without a user, no request reaches the relay.
        assertEquals(null, server.chat.lastRequest)

        // A new user has no chats: the relay refuses, the top-up dialog opens, nothing is spent.
        val email = signIn(chats = null)
        assertEquals(app.getString(R.string.ai_quota_exhausted), askAndWaitForTheEnd(service, "hôm nay trời thế nào"))
        assertTrue(overlayTexts().contains(app.getString(R.string.chat_topup_title)))
        // The balance stays null because the refusal creates no document.
        assertEquals(null, balance(email))

        // The relay's own error message is told as it is.
        signIn(chats = 5)
        // A 500 reply whose body has a message: that message is spoken unchanged.
        server.route("/chat", StandinServer.fixed(500, "application/json", """{"error":"internal","message":"Máy chủ đang bận"}"""))
        assertEquals("Máy chủ đang bận", askAndWaitForTheEnd(service, "hôm nay trời thế nào"))

        // App Check refused, or the relay cannot be reached: the connection error.
        server.route("/chat", StandinServer.fixed(403, "application/json", """{"error":"app-check","message":"App Check token invalid"}"""))
        assertEquals(app.getString(R.string.ai_connection_error), askAndWaitForTheEnd(service, "hôm nay trời thế nào"))
        // Pointing the relay setting at a port where nothing listens makes the request fail to
        // connect.
        server.pointSetting("myassistant.chat_relay_url", "http://127.0.0.1:1/chat")
        assertEquals(app.getString(R.string.ai_connection_error), askAndWaitForTheEnd(service, "hôm nay trời thế nào"))
    }

    @Test
    fun quotaLabel_readsTheUserDocument_cachedForAMinute_refreshedOnQuotaChanged() {
        // Before sign-in, the label shows the login hint.
        val service = startService()
        service.speechController.showOverlay("LISTENING")
        idle()
        assertEquals(app.getString(R.string.chat_quota_login_hint), quotaText(service))
        service.speechController.stopListening()

        val email = signIn(chats = 5)
        // 61 s passes the 60 s cache window, so the next opening reads the document.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        service.speechController.showOverlay("LISTENING")
        idle()
        assertEquals(app.getString(R.string.chat_quota_free, 5), quotaText(service))

        // A paid order makes the user a buyer; the label keeps the cached quota within 60 s.
        FirebaseFirestore.getInstance().collection("orders").document("order-$email")
            .set(mapOf("email" to email, "status" to "PAID"))
        FirebaseFirestore.getInstance().collection("users").document(email).set(mapOf("chat_balance" to 9L))
        service.speechController.stopListening()
        // 30 s is within the cache window, so the label still shows the 5 cached earlier.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        service.speechController.showOverlay("LISTENING")
        idle()
        assertEquals(app.getString(R.string.chat_quota_free, 5), quotaText(service))

        // A quota change (a payment, a referral) reads the document again at once.
        app.sendBroadcast(Intent("vn.ixlavel.myassistant.action.CHAT_QUOTA_CHANGED").setPackage(app.packageName))
        idle()
        // After the broadcast, the paid order and the new balance of 9 show together in the label.
        assertEquals(app.getString(R.string.chat_quota_premium_with_balance, 9), quotaText(service))

        // Premium accounts (balance -1) read "Premium".
        FirebaseFirestore.getInstance().collection("users").document(email)
            .set(mapOf("chat_balance" to -1L, "is_premium" to true))
        // Another 61 s lets the label read the balance of -1 and show Premium.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        service.speechController.showOverlay("LISTENING")
        idle()
        assertEquals(app.getString(R.string.chat_quota_premium), quotaText(service))
    }
}
