/*
 * Plays YouTube by voice into OverlayService's floating player. The YouTube Data API is answered
 * by a local StandinServer, and Google sign-in goes through the PlayServicesAccount shadows. Setup
 * starts the server, grants voice, allows overlays, installs a recognizer and the YouTube app, and
 * starts the service; tearDown signs the account out and stops the server. Windows the service
 * adds are found through ShadowWindowManagerImpl by a view id they contain, and the player's
 * WebView is checked for the HTML it loaded and the JavaScript it ran. Tests cover the three
 * account states, page events coming back through the "Android" JavaScript interface, paging of
 * the result list, and voice and button controls.
 */
package vn.ixlavel.myassistant

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowWindowManagerImpl
import standin.server.StandinServer

/** Issue 8: YouTube by voice into the floating player, against the stand-in YouTube Data API. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "vi", shadows = [PlayServicesAccount.ShadowGoogleSignIn::class, PlayServicesAccount.ShadowGoogleAuthUtil::class])
class YoutubeVoiceTest {
    private val app get() = ApplicationProvider.getApplicationContext<MyApp>()
    private lateinit var server: StandinServer
    private lateinit var controller: ServiceController<OverlayService>
    private val service get() = controller.get()

    @Before
    fun setUp() {
        server = StandinServer.start()
        PhoneHost.grantVoice()
        ShadowSettings.setCanDrawOverlays(true)
        PhoneHost.installRecognizer()
        PhoneHost.install("com.google.android.youtube")
        controller = Robolectric.buildService(OverlayService::class.java, Intent().putExtra("LAYOUT_TYPE", "MIC"))
            .create().startCommand(0, 1)
        idle()
        assertTrue(service.isPlayerReady)
        // The phone's speech engine is ready.
        val speech = Speech.getInstance(app)
        if (!speech.initialized) shadowOf(speech.tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    @After
    fun tearDown() {
        PlayServicesAccount.signIn(null)
        server.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the phone until [done], handing every service start to the running service. */
    private fun waitUntil(what: String, done: () -> Boolean) {
        // Up to 300 rounds of 50 ms looper time plus 10 ms of real sleep each: about 15 s of
        // virtual time and at least 3 s of wall time.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // At most one queued service start is handed to the running service per round, with
            // startId 2.
            shadowOf(app).nextStartedService?.let { controller.withIntent(it).startCommand(0, 2) }
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /** The user taps the bubble and says [text]. */
    private fun say(text: String) {
        service.speechController.showOverlay("LISTENING")
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
    }

    /**
     * Scans every root view the window manager holds and returns the first that contains the id,
     * or null when no such window is shown.
     */
    private fun window(id: Int): View? =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .firstOrNull { it.findViewById<View>(id) != null }

    /** Signs in, asks for Sơn Tùng on YouTube and waits for the floating player. */
    private fun openPlayer(): View {
        // A new random account per test, signed in before the request so the search can run with
        // it.
        PlayServicesAccount.signIn("yt-${UUID.randomUUID()}@gmail.com")
        say("mở bài hát sơn tùng youtube")
        waitUntil("the YouTube player") { window(R.id.webView) != null }
        return window(R.id.webView)!!
    }

    private fun title(player: View) = player.findViewById<TextView>(R.id.videoTitle).text.toString()
    /**
     * The HTML string last given to loadDataWithBaseURL; the tests look for the current video id
     * in it.
     */
    private fun page(player: View) = shadowOf(player.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data

    @Test
    fun youtubeRequest_withSignedInAccount_showsThePlayerWithTheResults() {
        val player = openPlayer()
        assertEquals("Lạc Trôi - Sơn Tùng M-TP", title(player))
        assertEquals("Sơn Tùng M-TP Official", player.findViewById<TextView>(R.id.channelName).text.toString())
        assertTrue(page(player).contains("videoId: 'vidSTMTP001'"))
        // The first page of results fills the list with 10 items.
        assertEquals(10, player.findViewById<RecyclerView>(R.id.videoRecyclerView).adapter!!.itemCount)
    }

    @Test
    fun youtubeRequest_beforeTheAccountGrantsYoutube_opensTheConsentScreen() {
        // The account exists but hasn't granted YouTube access, so the request is expected to
        // start the consent screen and open no player.
        PlayServicesAccount.signInWithoutConsent("yt-${UUID.randomUUID()}@gmail.com")
        say("mở bài hát sơn tùng youtube")
        waitUntil("the consent screen") { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(PlayServicesAccount.consentScreen().component, shadowOf(app).nextStartedActivity.component)
        assertNull(window(R.id.webView))
    }

    @Test
    fun youtubeRequest_withoutAccount_showsTheLoginDialog() {
        say("mở bài hát sơn tùng youtube")
        // Without any account, a dialog window with the not-logged-in title appears and no player
        // opens.
        waitUntil("the login dialog") { window(R.id.dialogTitle) != null }
        val dialog = window(R.id.dialogTitle)!!
        assertEquals(app.getString(R.string.account_not_logged_in_title), dialog.findViewById<TextView>(R.id.dialogTitle).text.toString())
        assertNull(window(R.id.webView))
    }

    @Test
    fun pageEvents_moveTheSeekBar_andTheEndOfAVideoPlaysTheNext() {
        val player = openPlayer()
        // The page reports to the app through the "Android" bridge, and the test calls the
        // bridge's methods by reflection as the page's script would.
        val bridge = shadowOf(player.findViewById<WebView>(R.id.webView)).getJavascriptInterface("Android")
        fun event(name: String, vararg args: Double) {
            // The method is picked by name alone, and the Double varargs become the call's
            // arguments.
            val method = bridge.javaClass.methods.first { it.name == name }
            method.isAccessible = true
            method.invoke(bridge, *args.toTypedArray())
            idle()
        }
        event("onVideoPlaying")
        assertTrue(service.isYoutubePlaying())
        // 65.4 of 200 s: the bar counts whole seconds, so max is 200 and progress 65, shown as
        // 01:05 and 03:20.
        event("onUpdateProgress", 65.4, 200.0)
        val seekBar = player.findViewById<SeekBar>(R.id.seekBar)
        assertEquals(200, seekBar.max)
        assertEquals(65, seekBar.progress)
        assertEquals("01:05", player.findViewById<TextView>(R.id.currentTimeText).text.toString())
        assertEquals("03:20", player.findViewById<TextView>(R.id.totalTimeText).text.toString())

        // When a video ends, the controller moves to index 1 and loads the second video into the
        // page.
        event("onVideoEnded")
        assertEquals(1, service.youtubeController!!.currentIndex)
        assertEquals("Chúng Ta Không Thuộc Về Nhau - Sơn Tùng M-TP", title(player))
        assertTrue(page(player).contains("videoId: 'vidSTMTP002'"))
    }

    @Test
    fun scrollingTheList_loadsTheNextPageUntilTheLast() {
        // The user made the player bigger earlier.
        app.getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE).edit().putInt("width", 600).putInt("height", 500).commit()
        val player = openPlayer()
        // Opens the list panel before scrolling it.
        player.findViewById<ImageView>(R.id.btnShowList).performClick()
        val list = player.findViewById<RecyclerView>(R.id.videoRecyclerView)
        // Each round scrolls 5000 px down to reach the list's end, which asks for the next page;
        // the first page holds 10 items and the second brings the total to 12.
        waitUntil("the second page") {
            list.scrollBy(0, 5000)
            list.adapter!!.itemCount == 12
        }
        val ids = service.youtubeController!!.videos.map { it.videoId }
        // Ids 1 to 12 are zero-padded to three digits, in order and with no duplicates across the
        // two pages.
        assertEquals((1..12).map { "vidSTMTP%03d".format(it) }, ids)
        // The last page has no token: scrolling further asks for nothing more.
        repeat(5) { list.scrollBy(0, 5000); idle(); Thread.sleep(20) }
        // The count stays at 12 after five more scrolls.
        assertEquals(12, list.adapter!!.itemCount)
    }

    @Test
    fun anEmptyPlayer_ignoresPreviousAndNext() {
        // The player is opened directly with a PLAYER_YOUTUBE intent and nobody signed in, so it
        // has no videos to step through.
        controller.withIntent(Intent(app, OverlayService::class.java).setAction("PLAYER_YOUTUBE").putExtra("QUERY", "sơn tùng")).startCommand(0, 2)
        idle()
        val player = window(R.id.webView)!!
        player.findViewById<View>(R.id.btnNext).performClick()
        player.findViewById<View>(R.id.btnPrev).performClick()
        say("bài tiếp")
        idle()
        // The buttons and the voice command leave the index at 0 and the player still showing.
        assertEquals(0, service.youtubeController!!.currentIndex)
        assertEquals(View.VISIBLE, player.visibility)
    }

    @Test
    fun voiceControls_steerThePlayer_wrappingAtBothEnds() {
        val player = openPlayer()
        val web = shadowOf(player.findViewById<WebView>(R.id.webView))
        fun command(text: String) {
            say(text)
            idle()
        }
        // From index 0, previous wraps to 9, the last of the ten results.
        command("bài trước")
        assertEquals(9, service.youtubeController!!.currentIndex)
        assertTrue(page(player).contains("videoId: 'vidSTMTP010'"))
        assertEquals("Cơn Mưa Ngang Qua - Sơn Tùng M-TP", title(player))
        // From 9, next wraps back to 0.
        command("bài tiếp")
        assertEquals(0, service.youtubeController!!.currentIndex)
        assertTrue(page(player).contains("videoId: 'vidSTMTP001'"))
        command("tạm dừng")
        // Pause and resume are sent as JavaScript calls into the page.
        assertEquals("pauseVideo();", web.lastEvaluatedJavascript)
        command("tiếp tục")
        assertEquals("playVideo();", web.lastEvaluatedJavascript)

        // Open in the YouTube app at the second the page reports.
        player.findViewById<ImageView>(R.id.btnOpenYoutube).performClick()
        // The click first asks the page for the current time, and the link is built from the value
        // handed to that callback.
        assertEquals("player.getCurrentTime();", web.lastEvaluatedJavascript)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("83.9")
        val open = shadowOf(app).nextStartedActivity
        assertNotNull(open)
        // "83.9" becomes t=83s: the seconds are cut down to a whole number.
        assertEquals("https://www.youtube.com/watch?v=vidSTMTP001&t=83s", open.dataString)
    }
}
