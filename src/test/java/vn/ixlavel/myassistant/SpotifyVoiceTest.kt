/*
 * Plays Spotify by voice from end to end. A recognised sentence reaches OverlayService, which
 * checks the signed-in Firebase user against the allow-list in Firestore configs/assistant and
 * searches through the local StandinServer. It then signs in to Spotify through
 * SpotifyAuthActivity and the library's LoginActivity, and plays through App Remote. setUp starts
 * the server, grants voice, allows overlays, installs a recognizer and the Spotify package, and
 * starts the service; tearDown signs out and stops the server. waitUntil pumps the main looper and
 * feeds every service start the app requests back into the same controller, since Robolectric only
 * records started services. spoken reads the TTS shadow, so tests assert on what was said.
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
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.spotify.android.appremote.api.ConnectionParams
import com.spotify.android.appremote.api.Connector
import com.spotify.android.appremote.api.SpotifyAppRemote
import com.spotify.sdk.android.auth.LoginActivity
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowSpeechRecognizer
import standin.server.StandinServer
import vn.ixlavel.myassistant.music.spotify.SpotifyAccessStore
import vn.ixlavel.myassistant.music.spotify.SpotifyAuthActivity
import vn.ixlavel.myassistant.music.spotify.SpotifyMusicCoordinator
import vn.ixlavel.myassistant.music.spotify.SpotifyMusicCoordinator.SearchOutcome
import vn.ixlavel.myassistant.music.spotify.SpotifySearchItem.Type

/** Issue 12: Spotify by voice through the stand-in proxy, the allow-list and the Spotify app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "vi")
class SpotifyVoiceTest {
    /**
     * A getter, so each access fetches the current test's application.
     */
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
        PhoneHost.install("com.spotify.music")
        // startCommand with startId 1 plays the first start; waitUntil later forwards further
        // starts with startId 2.
        controller = Robolectric.buildService(OverlayService::class.java, Intent().putExtra("LAYOUT_TYPE", "MIC"))
            .create().startCommand(0, 1)
        idle()
        // Every test relies on the player being ready after the idle above, before any voice
        // command.
        assertTrue(service.isPlayerReady)
        // The phone's speech engine is ready.
        val speech = Speech.getInstance(app)
        // The init listener is fired by hand, and only when the Speech singleton reports it isn't
        // initialized, so an engine set up earlier is left alone.
        if (!speech.initialized) shadowOf(speech.tts).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    @After
    fun tearDown() {
        FirebaseAuth.getInstance().signOut()
        server.stop()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Up to 600 rounds of 50 ms looper time plus a 10 ms real sleep each: about 30 s of virtual
     * time and at least 6 s of wall time before failing. The real sleep gives background work such
     * as HTTP calls a chance to finish. The failure message lists everything spoken, to show where
     * the flow stopped.
     */
    private fun waitUntil(what: String, done: () -> Boolean) {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // At most one queued service start is forwarded per round, so several queued starts
            // take several rounds.
            shadowOf(app).nextStartedService?.let { controller.withIntent(it).startCommand(0, 2) }
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what; spoken: $spoken")
    }

    /** Signs a new user in; configs/assistant lists them when [listed]; the app loads the list as at sign-in. */
    private fun signIn(listed: Boolean): String {
        // A random address keeps each test's user distinct.
        val email = "sp-${UUID.randomUUID()}@example.com"
        // The listed copy is upper-cased, so a listed user is only accepted if the allow-list
        // comparison ignores case.
        val users = if (listed) listOf("someone@example.com", email.uppercase()) else listOf("someone@example.com")
        // The config document is written before sign-in, so the refresh below reads a list that
        // already has this user in it or not.
        FirebaseFirestore.getInstance().collection("configs").document("assistant").set(mapOf("spotify_users" to users))
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(email, null))
        idle()
        // Refreshes the allow-list with no callback, as at sign-in, then idles so the read
        // completes.
        SpotifyAccessStore.refreshAllowedEmails(app, null)
        idle()
        return email
    }

    private fun say(text: String) {
        // Switching the overlay to LISTENING first stands for the tap on the bubble; then the
        // latest recognizer reports one result, [text].
        service.speechController.showOverlay("LISTENING")
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results)
    }

    /**
     * Read fresh on each access, so it always has the full list of spoken lines so far.
     */
    private val spoken: List<String>
        get() = shadowOf(Speech.getInstance(app).tts).spokenTextList

    /** What the Spotify app plays now, asked through App Remote. */
    private fun playingUri(): String? {
        var uri: String? = null
        // Opens its own App Remote session and asks for the player state inside onConnected. The
        // two idles give the connection and then the state callback time to run; uri stays null if
        // either hasn't arrived.
        SpotifyAppRemote.connect(app, ConnectionParams.Builder("test").build(), object : Connector.ConnectionListener {
            override fun onConnected(remote: SpotifyAppRemote) {
                remote.playerApi.playerState.setResultCallback { uri = it.track?.uri }
            }
            override fun onFailure(error: Throwable) = fail(error.message)
        })
        idle()
        idle()
        return uri
    }

    /**
     * The host's part of the first Spotify play: the app's auth screen starts the library's login,
     * which shows Spotify's login page; the page redirects to the app's redirect URI with [answer].
     */
    private fun answerSpotifyLogin(answer: String) {
        // peek leaves the intent queued, so the next line can still take it with
        // nextStartedActivity.
        waitUntil("the Spotify sign-in") {
            shadowOf(app).peekNextStartedActivity()?.component?.className == SpotifyAuthActivity::class.java.name
        }
        val auth = Robolectric.buildActivity(SpotifyAuthActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // The auth activity starts the login for a result, and that intent is what LoginActivity
        // is built from.
        val login = shadowOf(auth).nextStartedActivityForResult.intent
        // The manifest declares the library's login, so it resolves on a phone.
        assertEquals(LoginActivity::class.java.name, app.packageManager.resolveActivity(login, 0)!!.activityInfo.name)
        val loginController = Robolectric.buildActivity(LoginActivity::class.java, login)
        // The calling activity is set before setup, so the login activity's result is addressed
        // back to auth.
        shadowOf(loginController.get()).setCallingActivity(auth.componentName)
        val loginActivity = loginController.setup().get()
        val page = ShadowDialog.getLatestDialog().findViewById<WebView>(com.spotify.sdk.android.auth.R.id.com_spotify_sdk_login_webview)
        // The redirect URI plus [answer] goes to the WebView client as the login page would send
        // it. A fragment with access_token grants access, and a query with error refuses it.
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, app.getString(R.string.spotify_redirect_uri) + answer)
        idle()
        assertTrue(loginActivity.isFinishing)
        // The login result is delivered to auth by hand, since Robolectric doesn't route activity
        // results on its own.
        shadowOf(auth).receiveResult(login, shadowOf(loginActivity).resultCode, shadowOf(loginActivity).resultIntent)
        idle()
        assertTrue(auth.isFinishing)
    }

    @Test
    fun allowedUser_oneHit_signsInToSpotify_isAnnouncedAndPlayed() {
        signIn(listed = true)
        say("phát bài hát lạc trôi spotify")
        // The first play needs a Spotify token, so the login is answered with a bearer token valid
        // for 3600 s.
        answerSpotifyLogin("#access_token=token-1&token_type=Bearer&expires_in=3600")
        waitUntil("the track to play") { playingUri() == "spotify:track:0stmtpLacTroi000000001" }
        assertTrue(spoken.any { it.contains("Lạc Trôi") })
    }

    @Test
    fun refusedSpotifyLogin_isSpoken_andPlaysNothing() {
        signIn(listed = true)
        say("phát bài hát chill phết spotify")
        answerSpotifyLogin("?error=access_denied")
        // The refusal is matched word for word as the last spoken line.
        waitUntil("the refusal") { spoken.lastOrNull() == "Cần cấp quyền Spotify. Hãy đồng ý trên màn hình rồi thử lại." }
        // Asserts that the track a successful search would have played is not the one App Remote
        // reports.
        assertTrue(playingUri() != "spotify:track:0denBaiNayChillPhet003")
    }

    @Test
    fun severalHits_areReadOut_andTheSpokenAnswerPlaysTheChosenOne() {
        signIn(listed = true)
        say("mở nhạc sơn tùng spotify")
        // Three results give a numbered question and a pending choice instead of playing straight
        // away.
        waitUntil("the question") { service.isSpotifyChoicePending && spoken.any { it.startsWith("Tìm thấy 3 kết quả") } }
        val question = spoken.last { it.startsWith("Tìm thấy 3 kết quả") }
        assertTrue(question, question.contains("Số 2: album Chạy Ngay Đi của Sơn Tùng M-TP"))
        // The answer is only heard once the service reopens the listening overlay, so the test
        // waits for that before speaking.
        waitUntil("listening for the answer") { service.speechController.overlayViews["LISTENING"]?.visibility == android.view.View.VISIBLE }
        say("số hai")
        // Choosing still goes through the Spotify login, because this user has no token yet.
        answerSpotifyLogin("#access_token=token-2&token_type=Bearer&expires_in=3600")
        waitUntil("the chosen album to play") { playingUri() == "spotify:album:0stmtpChayNgayDi000002" }
        assertTrue(!service.isSpotifyChoicePending)
    }

    @Test
    fun noAnswerFor15Seconds_cancelsTheChoice() {
        signIn(listed = true)
        say("mở nhạc sơn tùng spotify")
        waitUntil("the question") { service.isSpotifyChoicePending }
        waitUntil("the cancel") { !service.isSpotifyChoicePending }
        // A cancelled choice ends with the call_cancelled string.
        assertEquals(app.getString(R.string.call_cancelled), spoken.last())
    }

    @Test
    fun userNotListed_isRefused() {
        signIn(listed = false)
        say("phát bài hát nơi này có anh spotify")
        // A user missing from the allow-list hears music_no_sources, and nothing is played.
        waitUntil("the refusal") { spoken.lastOrNull() == app.getString(R.string.music_no_sources) }
        assertTrue(playingUri() != "spotify:track:0stmtpNoiNayCoAnh00002")
    }

    @Test
    fun proxyError_isSpoken() {
        signIn(listed = true)
        // Replaces the search route with a 503; the JSON message field is what the assistant must
        // speak.
        server.route("/spotify/search", StandinServer.fixed(503, "application/json",
            """{"error":"unavailable","message":"Máy chủ Spotify đang bận"}"""))
        say("phát bài hát lạc trôi spotify")
        waitUntil("the error") { spoken.lastOrNull() == "Máy chủ Spotify đang bận" }
    }

    @Test
    fun allowList_acceptsAListOrOneString_andTheMisspelledField() {
        assertEquals(listOf("a@x.vn", "b@y.vn"), SpotifyAccessStore.normalizeEmails(listOf(" A@x.vn ", null, "", "a@x.vn", "b@Y.vn")))
        // A single string is split on commas, semicolons and newlines, and the trailing newline
        // leaves no empty entry.
        assertEquals(listOf("a@x.vn", "b@y.vn", "c@z.vn"), SpotifyAccessStore.normalizeEmails("a@x.vn, B@y.vn;c@z.vn\n"))
        // A value that is neither a list nor a string gives an empty list.
        assertEquals(emptyList<String>(), SpotifyAccessStore.normalizeEmails(42))

        // The field here is "sptify_users", and the refresh is expected to read it too.
        FirebaseFirestore.getInstance().collection("configs").document("assistant").set(mapOf("sptify_users" to "X@x.vn; y@y.vn"))
        idle()
        var done = false
        SpotifyAccessStore.refreshAllowedEmails(app) { done = true }
        idle()
        // The callback has run and fetchInProgress is cleared once the refresh completes.
        assertTrue(done && !SpotifyAccessStore.fetchInProgress.get())
        // The list is kept lower-cased and comma-joined under allowed_emails in the spotify_access
        // preferences.
        assertEquals("x@x.vn,y@y.vn", app.getSharedPreferences("spotify_access", Context.MODE_PRIVATE).getString("allowed_emails", null))
    }

    @Test
    fun searchTypes_followTheSearchMode() {
        signIn(listed = true)
        val coordinator = SpotifyMusicCoordinator(app)
        // search either asks for a choice or auto-plays one item; any other outcome fails, naming
        // the mode and the outcome.
        fun types(mode: VoiceSearchMode): Set<Type> = when (val outcome = runBlocking { coordinator.search("sơn tùng", mode) }) {
            is SearchOutcome.NeedChoice -> outcome.pending.items.map { it.type }.toSet()
            is SearchOutcome.AutoPlay -> setOf(outcome.item.type)
            else -> throw AssertionError("$mode: $outcome")
        }
        assertEquals(setOf(Type.TRACK), types(VoiceSearchMode.SONG))
        assertEquals(setOf(Type.ALBUM), types(VoiceSearchMode.ALBUM))
        assertEquals(setOf(Type.ARTIST), types(VoiceSearchMode.ARTIST))
        // A general search offers albums and artists but no tracks.
        assertEquals(setOf(Type.ALBUM, Type.ARTIST), types(VoiceSearchMode.GENERAL))
    }
}
