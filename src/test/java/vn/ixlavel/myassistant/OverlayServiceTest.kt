/*
 * Runs OverlayService under the Vietnamese locale as the app starts it. It checks the floating
 * bubble, the listening panel, speech recognition, spoken replies and the once-per-boot greeting.
 * Before each test the voice and overlay permissions are granted, and the boot flag, welcome flags
 * and singletons are reset so each test starts like a new process. The companion helpers read
 * windows from the shadow window manager, drive the shadow SpeechRecognizer and TextToSpeech, and
 * send touches, reaching the service through speechController and speechManager. The Speech
 * singleton is not reset between tests, so said counts only what was spoken after start.
 */
package vn.ixlavel.myassistant

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import vn.ixlavel.myassistant.PhoneHost.app
import vn.ixlavel.myassistant.PhoneHost.idle
import vn.ixlavel.myassistant.PhoneHost.nextActivity
import vn.ixlavel.myassistant.data.preferences.UserPreferencesStore

/** Issue 5: the overlay service as the app starts it, with Robolectric as the phone. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "vi")
class OverlayServiceTest {
    @Before
    fun phone() {
        PhoneHost.grantVoice()
        ShadowSettings.setCanDrawOverlays(true)
        // A new process: no boot handled, no welcome yet, a new player and library.
        BootReceiver.bootScheduled.set(false)
        MusicTestSupport.freshSingletons()
        // All three welcome flags are process-wide and would otherwise keep the values an earlier
        // test left.
        listOf(BootWelcomeCoordinator.welcomeDone, BootWelcomeCoordinator.musicAbort, BootWelcomeCoordinator.welcomeArmed)
            .forEach { it.set(false) }
    }

    companion object {
        /**
         * Every view the shadow window manager holds, visible or not.
         */
        private fun windows(): List<View> =
            Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views

        /**
         * The first visible window holding the id; a window that is present but hidden counts as
         * not shown.
         */
        fun shown(id: Int): View? = windows().firstOrNull { it.visibility == View.VISIBLE && it.findViewById<View>(id) != null }

        /** The phone's speech engine has bound (it answers the app's TextToSpeech some time after it asks). */
        fun engineReady() {
            // If the engine has not reported yet, its init listener is fired with SUCCESS by hand;
            // the idle then lets queued speech be spoken.
            val speech = Speech.getInstance(app)
            if (!speech.initialized) shadowOf(speech.tts).onInitListener.onInit(TextToSpeech.SUCCESS)
            idle(1000)
        }

        fun spoken(): List<String> = shadowOf(Speech.getInstance(app).tts!!).spokenTextList

        /**
         * How many utterances existed when start returned; set by start.
         */
        private var heardBefore = 0

        /** What the assistant has said since [start] (the speech engine lives on across tests). */
        fun said(): List<String> = spoken().drop(heardBefore)

        /** The assistant as the app starts it, with its voice ready and the greeting over. */
        fun start(): OverlayService = PhoneHost.startAssistant().also { engineReady(); heardBefore = spoken().size }

        /**
         * The shadow of the service's recognizer; the !! fails if the service has none.
         */
        fun recognizer(service: OverlayService) = shadowOf(service.speechManager.recognizer!!)

        /**
         * The Bundle a recognizer hands back, holding the given text as its only result.
         */
        fun results(text: String) = Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
        }

        /**
         * Both timestamps are now and the meta state is 0; the idle lets the service react before
         * the next event.
         */
        fun touch(view: View, action: Int, x: Float, y: Float) {
            val now = SystemClock.uptimeMillis()
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
            idle()
        }

        /** A finger taps the bubble. */
        fun tap(service: OverlayService) {
            // DOWN then UP at the same point with no move between, so it reads as a tap, not a
            // drag.
            val bubble = service.speechController.overlayViews["MIC"]!!
            touch(bubble, MotionEvent.ACTION_DOWN, 10f, 10f)
            touch(bubble, MotionEvent.ACTION_UP, 10f, 10f)
        }

        /** The service's next start of itself, handed to it as Android would. */
        fun forwardServiceStart(service: OverlayService): Intent {
            // The shadow only records started services, so the next one is run through this same
            // service's onStartCommand, with start id 9.
            val intent = shadowOf(app).nextStartedService!!
            service.onStartCommand(intent, 0, 9)
            idle()
            return intent
        }
    }

    @Test
    fun bootStartsTheServiceInTheForegroundWithTheBubble() {
        PhoneHost.installRecognizer()
        // The boot receiver queues a start carrying FROM_BOOT, and the service is built from that
        // very intent.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        val start = shadowOf(app).nextStartedService!!
        assertTrue(start.getBooleanExtra("FROM_BOOT", false))
        val service = Robolectric.buildService(OverlayService::class.java, start).create().startCommand(0, 1).get()
        idle()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertEquals("MIC", shown(R.id.overlay_image)!!.tag)
        assertTrue(service.isPlayerReady)
    }

    @Test
    fun theGreetingIsSpokenOncePerBoot() {
        // Counts only speech from here on, since the engine still holds what earlier tests said.
        val before = spoken().size
        val first = Robolectric.buildService(OverlayService::class.java, Intent().putExtra("LAYOUT_TYPE", "MIC")).create().startCommand(0, 1)
        idle()
        engineReady()
        val greeting = app.getString(R.string.welcome_message_text)
        assertEquals(1, spoken().drop(before).count { it == greeting })
        // The service is started again later in the same boot: no second greeting.
        first.destroy()
        Robolectric.buildService(OverlayService::class.java, Intent().putExtra("LAYOUT_TYPE", "MIC")).create().startCommand(0, 1)
        idle(5000)
        assertEquals(1, spoken().drop(before).count { it == greeting })
    }

    @Test
    fun noGreetingWhenTheUserTurnedItOff() {
        // The greeting is turned off in the user preferences before the service starts.
        runBlocking { UserPreferencesStore(app).setGreetingEnabled(false) }
        val before = spoken().size
        Robolectric.buildService(OverlayService::class.java, Intent().putExtra("LAYOUT_TYPE", "MIC")).create().startCommand(0, 1)
        idle()
        engineReady()
        assertFalse(app.getString(R.string.welcome_message_text) in spoken().drop(before))
    }

    @Test
    fun aWelcomeTheSpeechEngineFailsStillEndsTheWelcome() {
        // The phone's speech engine binds, then fails every utterance.
        val speech = Speech.getInstance(app)
        if (!speech.initialized) shadowOf(speech.tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        // The shadow's own listener is kept so the wrapper can forward to it and the finally block
        // can put it back.
        val engine = shadowOf(speech.tts).utteranceProgressListener
        speech.tts!!.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) = engine.onStart(utteranceId)
            // Every completion is reported as ERROR_SYNTHESIS, so no utterance ever finishes
            // normally.
            override fun onDone(utteranceId: String) = engine.onError(utteranceId, TextToSpeech.ERROR_SYNTHESIS)
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) = engine.onError(utteranceId, TextToSpeech.ERROR_SYNTHESIS)
        })
        try {
            Robolectric.buildService(OverlayService::class.java, Intent().putExtra("LAYOUT_TYPE", "MIC")).create().startCommand(0, 1)
            idle(2500)
            // The welcome is still marked done within 2.5 s.
            assertTrue(BootWelcomeCoordinator.welcomeDone.get())
        } finally {
            // Put back because the speech engine is shared with later tests.
            speech.tts!!.setOnUtteranceProgressListener(engine)
        }
    }

    @Test
    @Config(shadows = [OverlayPermissionWindowManager::class])
    fun theBubbleComesUpOnceTheUserLetsTheAppDrawOverOthers() {
        // With overlay drawing denied no bubble shows; once allowed, it appears within 1.5 s
        // without the service being restarted.
        ShadowSettings.setCanDrawOverlays(false)
        PhoneHost.startAssistant()
        assertNull(shown(R.id.overlay_image))
        ShadowSettings.setCanDrawOverlays(true)
        idle(1500)
        assertEquals("MIC", shown(R.id.overlay_image)!!.tag)
    }

    @Test
    fun tappingTheBubbleOpensListening_andRecognitionRuns() {
        val service = start()
        tap(service)
        val panel = shown(R.id.waveView)!!
        val recognizer = recognizer(service)
        // The recognizer is asked for vi-VN, matching the vi qualifier.
        assertEquals("vi-VN", recognizer.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        // Music is quiet while the user speaks.
        assertEquals(0f, service.getPlayer().player.volume)
        // A partial result is shown live in textResult; the final result closes the panel.
        recognizer.triggerOnPartialResults(results("phát bài"))
        assertEquals("phát bài", panel.findViewById<TextView>(R.id.textResult).text.toString())
        recognizer.triggerOnResults(results("phát bài hát không có thật"))
        idle()
        assertEquals(View.GONE, panel.visibility)
        // The sound comes back once the reply has been spoken.
        PhoneHost.waitUntil("the sound back") { idle(50); service.getPlayer().player.volume == 1f }
    }

    @Test
    fun aTapOnTheListeningPanelStopsListening() {
        val service = start()
        tap(service)
        val panel = shown(R.id.waveView)!!
        // A click on the panel itself, not on one of its buttons, stops listening and hides it.
        panel.performClick()
        idle()
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun aRecognisedSentenceReachesTheProcessor_andItsReplyIsSpoken() {
        val service = start()
        tap(service)
        recognizer(service).triggerOnResults(results("phát bài hát không có thật"))
        // The expected reply for a song missing from the library, built from the same string
        // resources the app uses.
        val reply = app.getString(R.string.voice_not_found, app.getString(R.string.voice_subject_song_full, "không có thật"))
        // Polls because the reply is spoken only after the sentence has been processed.
        PhoneHost.waitUntil("the reply") { said().lastOrNull() == reply }
    }

    @Test
    fun aRecognizerErrorIsSpoken() {
        val service = start()
        tap(service)
        // A network error is both spoken and shown in the feedback banner.
        recognizer(service).triggerOnError(SpeechRecognizer.ERROR_NETWORK)
        idle(500)
        assertEquals(app.getString(R.string.speech_error_network), said().last())
        assertEquals(app.getString(R.string.speech_error_network), shown(R.id.feedbackText)!!.findViewById<TextView>(R.id.feedbackText).text.toString())
    }

    @Test
    fun aFeedbackIntentShowsTheBannerForItsTime() {
        val service = start()
        // The banner asks for 8000 ms: it is still shown at about 7.1 s and gone by about 9.1 s.
        service.onStartCommand(Intent(app, OverlayService::class.java)
            .putExtra(OverlayService.EXTRA_COMMAND_FEEDBACK, "Đang tìm trên mạng")
            .putExtra(OverlayService.EXTRA_COMMAND_FEEDBACK_DURATION_MS, 8000L), 0, 2)
        idle(100)
        val banner = shown(R.id.feedbackText)!!
        assertEquals("Đang tìm trên mạng", banner.findViewById<TextView>(R.id.feedbackText).text.toString())
        idle(7000)
        assertNotNull(shown(R.id.feedbackText))
        idle(2000)
        assertNull(shown(R.id.feedbackText))
    }

    @Test
    fun aCommandTriedFromSettingsRunsLikeASpokenOne() {
        val service = start()
        // Simulates saying mở ứng dụng; the layout change it causes comes back as a new service
        // start, which forwardServiceStart hands in, and MainActivity is launched.
        service.onStartCommand(Intent(app, OverlayService::class.java)
            .putExtra(OverlayService.EXTRA_SIMULATE_VOICE_COMMAND, "mở ứng dụng").putExtra("KEEP_ALIVE", true), 0, 2)
        idle()
        assertEquals("MO_DANGHE", forwardServiceStart(service).getStringExtra("CHANGE_LAYOUT"))
        assertEquals(MainActivity::class.java.name, nextActivity()!!.component!!.className)
    }

    @Test
    fun afterALanguageChangeTheCommandsAreEnglish() {
        val service = start()
        PhoneHost.install("com.google.android.apps.maps")
        // The qualifiers switch to English and the service is told the locale changed, so an
        // English command then opens the map app.
        RuntimeEnvironment.setQualifiers("en")
        service.onStartCommand(Intent(app, OverlayService::class.java).setAction(OverlayService.ACTION_LOCALE_CHANGED), 0, 2)
        tap(service)
        recognizer(service).triggerOnResults(results("open google maps"))
        idle()
        assertEquals("com.google.android.apps.maps", nextActivity()!!.component!!.packageName)
    }

    @Test
    fun panelButtons_openTheGuideAndSettings() {
        val service = start()
        tap(service)
        val panel = shown(R.id.btnHelp)!!
        // Help and Settings each launch their activity; Settings also hides the panel, so the
        // bubble is tapped again before each button, and the top-up button shows the package view.
        panel.findViewById<View>(R.id.btnHelp).performClick()
        assertEquals(UserGuideActivity::class.java.name, nextActivity()!!.component!!.className)
        tap(service)
        panel.findViewById<View>(R.id.btnSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, nextActivity()!!.component!!.className)
        assertEquals(View.GONE, panel.visibility)
        tap(service)
        panel.findViewById<View>(R.id.btnTopUpChat).performClick()
        assertNotNull(shown(R.id.btnPackageSmall))
    }

    @Test
    fun silenceEndsListeningWithASpokenTimeout() {
        val service = start()
        tap(service)
        // After 20.5 s of silence listening ends, the timeout message is spoken and the LISTENING
        // panel is hidden.
        idle(20_500)
        assertEquals(app.getString(R.string.speech_error_speech_timeout), said().last())
        assertEquals(View.GONE, service.speechController.overlayViews["LISTENING"]!!.visibility)
    }

    @Test
    fun aPartialWithoutNewWordsFor2500msIsTheSentence() {
        val service = start()
        tap(service)
        // A partial result left unchanged for 2500 ms is taken as the sentence: no service start
        // at 2 s, a CHANGE_LAYOUT start by 2.6 s.
        recognizer(service).triggerOnPartialResults(results("mở ứng dụng"))
        idle(2000)
        assertNull(shadowOf(app).nextStartedService)
        idle(600)
        assertEquals("MO_DANGHE", shadowOf(app).nextStartedService!!.getStringExtra("CHANGE_LAYOUT"))
    }

    @Test
    fun droppingTheBubbleOnTheTrashRemovesIt_elsewhereItsPlaceIsKept() {
        val service = start()
        var bubble = service.speechController.overlayViews["MIC"]!!
        // A local function so it always reads the current bubble, which is replaced below.
        fun params() = bubble.layoutParams as WindowManager.LayoutParams
        val screen = Resources.getSystem().displayMetrics
        val d = app.resources.displayMetrics.density
        // The finger moves from the touch origin by the gap between the target and the window's
        // current position, then a second passes for the bubble to settle and save its place.
        fun drag(toX: Float, toY: Float) {
            val dx = toX - params().x
            val dy = toY - params().y
            touch(bubble, MotionEvent.ACTION_DOWN, 0f, 0f)
            touch(bubble, MotionEvent.ACTION_MOVE, dx, dy)
            touch(bubble, MotionEvent.ACTION_UP, dx, dy)
            idle(1000)
        }
        val prefs = app.getSharedPreferences("overlay_prefs_MIC", Context.MODE_PRIVATE)
        // Moves the bubble 200 dp up; the new y must be saved under overlay_y in
        // overlay_prefs_MIC.
        val y = params().y - (200 * d).toInt()
        drag(params().x.toFloat(), y.toFloat())
        assertEquals(y, prefs.getInt("overlay_y", -1))
        // A new avatar builds the bubble again, where it was left.
        service.onStartCommand(Intent().putExtra("CALL_FROM", "").putExtra("CHANGE_LAYOUT", "1").putExtra("LAYOUT_TYPE", "MIC"), 0, 2)
        assertFalse(bubble in windows())
        bubble = service.speechController.overlayViews["MIC"]!!
        assertTrue(bubble in windows())
        assertEquals(y, params().y)

        // Dropping the bubble 24 dp left of the screen centre and 84 dp above the bottom removes
        // the view, clears its overlayViews entry and deletes the saved position.
        drag(screen.widthPixels / 2 - 24 * d, screen.heightPixels - 84 * d)
        assertFalse(bubble in windows())
        assertNull(service.speechController.overlayViews["MIC"])
        assertFalse(prefs.contains("overlay_y"))
    }
}
