/*
 * Exercises voice commands in two ways: sentences go straight to CommandProcessor,
 * VoiceCommandParser, MusicCollector and StopConversationIntent, or through a started
 * OverlayService via PhoneHost.say. Before each test, voice permission is granted, overlays are
 * allowed and the music singletons are reset through MusicTestSupport. The three Song values
 * become the phone's library only where a test calls phoneHolds. Service tests advance with
 * waitTicking or idle, and intents the service starts are taken from the app's shadow and handled
 * by hand.
 */
package vn.ixlavel.myassistant

import android.content.Context
import android.content.Intent
import androidx.media3.common.Player
import com.google.firebase.firestore.FirebaseFirestore
import java.util.UUID
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings
import vn.ixlavel.myassistant.OverlayServiceTest.Companion.said
import vn.ixlavel.myassistant.OverlayServiceTest.Companion.start
import vn.ixlavel.myassistant.PhoneHost.app
import vn.ixlavel.myassistant.PhoneHost.idle
import vn.ixlavel.myassistant.PhoneHost.nextActivity
import vn.ixlavel.myassistant.PhoneHost.say
import vn.ixlavel.myassistant.VoiceCommandCategory.CALL
import vn.ixlavel.myassistant.VoiceCommandCategory.MAP
import vn.ixlavel.myassistant.VoiceCommandCategory.MUSIC_DIRECT
import vn.ixlavel.myassistant.VoiceCommandCategory.MUSIC_SEARCH
import vn.ixlavel.myassistant.VoiceCommandCategory.OTHER
import vn.ixlavel.myassistant.voiceai.StopConversationIntent

/** Issue 6: voice commands fed to the processor as the service does, and the rules under them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "vi")
class VoiceCommandTest {
    @Before
    fun phone() {
        PhoneHost.grantVoice()
        ShadowSettings.setCanDrawOverlays(true)
        MusicTestSupport.freshSingletons()
    }

    /**
     * Two songs share an artist and a folder and the third is elsewhere; the search and folder
     * assertions below depend on that split.
     */
    private val lacTroi = Song("Lạc Trôi", "Sơn Tùng M-TP", "Lạc Trôi", 233_000, 0, "/sdcard/Music/SonTung/lac_troi.mp3")
    private val noiNay = Song("Nơi Này Có Anh", "Sơn Tùng M-TP", "Nơi Này Có Anh", 260_000, 0, "/sdcard/Music/SonTung/noi_nay_co_anh.mp3")
    private val hongNhan = Song("Hồng Nhan", "Jack", "Hồng Nhan", 200_000, 0, "/sdcard/Music/Jack/hong_nhan.mp3")

    /**
     * Each check first runs 50 ms of looper time, so timers and posted work move between checks.
     */
    private fun waitTicking(what: String, done: () -> Boolean) = PhoneHost.waitUntil(what) { idle(50); done() }

    @Test
    fun sentencesAreClassified_callsFirst_fillersAndPunctuationStripped() {
        val processor = CommandProcessor(app)
        // A call keyword wins even though the sentence also holds the pause command.
        assertEquals(CALL, processor.classifyCommand("gọi cho mẹ tạm dừng"))
        // The fillers and punctuation are stripped, leaving only the pause command.
        assertEquals(MUSIC_DIRECT, processor.classifyCommand("Dạ, trợ lý ơi, tạm dừng!"))
        assertEquals(MAP, processor.classifyCommand("mở bản đồ"))
        assertEquals(MAP, processor.classifyCommand("chỉ đường đến hồ gươm"))
        // "hướng dẫn" classifies as OTHER here, yet helpOpensTheUserGuide shows the service still
        // opens the guide for it.
        assertEquals(OTHER, processor.classifyCommand("hướng dẫn"))
        assertEquals(MUSIC_SEARCH, processor.classifyCommand("phát bài hát lạc trôi"))
    }

    @Test
    fun musicIsStoppedResumedAndSkippedByVoice() {
        val service = start()
        // The play-list intent is delivered by hand with startId 2, after the start done by
        // start().
        service.onStartCommand(Intent(app, OverlayService::class.java).setAction("PLAYER_PLAY_LIST")
            .putExtra("GROUP_NAME", "Sơn Tùng").putExtra("SONG_POSITION", 0)
            .putParcelableArrayListExtra("MUSIC_DATA", arrayListOf(lacTroi, noiNay, hongNhan)), 0, 2)
        val player = service.getPlayer().player
        // The files are not on this phone: the player gives up on the first one and keeps its list.
        waitTicking("the player to settle") { player.playbackState == Player.STATE_IDLE && player.playerError != null }
        idle()
        // Each command is spoken to the service and the looper is drained, so the player shows the
        // effect before the assertion.
        fun command(text: String) = say(service, text).also { idle() }
        command("tiếp tục")
        assertTrue(player.playWhenReady)
        // Skip moves the index from 0 to 1, and the next command moves it back to 0.
        command("bài tiếp")
        assertEquals(1, player.currentMediaItemIndex)
        command("bài trước")
        assertEquals(0, player.currentMediaItemIndex)
        command("tạm dừng")
        assertFalse(player.playWhenReady)
    }

    @Test
    fun aSongOnThePhoneIsFoundPlayedAndAnnounced() {
        MusicTestSupport.phoneHolds(listOf(lacTroi, noiNay, hongNhan))
        val service = start()
        say(service, "phát bài hát lạc trôi")
        waitTicking("the announcement") { "Đang phát bài hát lạc trôi trên điện thoại" in said() }
        // Drains started services until the PLAYER_PLAY_LIST one, discarding the others; if none
        // comes, the sequence ends at null and first throws.
        val play = generateSequence { shadowOf(app).nextStartedService }.first { it.action == "PLAYER_PLAY_LIST" }
        // One hit: its folder plays, the song asked for last, and playback starts on it.
        assertEquals(listOf(noiNay.path, lacTroi.path), play.getParcelableArrayListExtra<Song>("MUSIC_DATA")!!.map { it.path })
        // Position 1 points at lacTroi, the last item, so playback starts on the song asked for.
        assertEquals(1, play.getIntExtra("SONG_POSITION", -1))
        // The play intent is handed to the service by hand with startId 3.
        service.onStartCommand(play, 0, 3)
        idle()
        assertEquals(lacTroi.title, service.getPlayer().player.currentMediaItem!!.mediaMetadata.title.toString())
    }

    @Test
    fun notFoundOnThePhone_isAnnouncedBeforeTheOnlineSearch() {
        // YouTube is installed so that an online source exists to fall back to.
        PhoneHost.install("com.google.android.youtube")
        val service = start()
        say(service, "phát bài hát không có thật")
        val announcement = app.getString(R.string.music_offline_not_found_searching_online, "bài hát không có thật")
        waitTicking("the announcement") { announcement in said() }
        // The same announcement also goes out as a service intent carrying EXTRA_COMMAND_FEEDBACK.
        val banner = generateSequence { shadowOf(app).nextStartedService }.first { it.hasExtra(OverlayService.EXTRA_COMMAND_FEEDBACK) }
        assertEquals(announcement, banner.getStringExtra(OverlayService.EXTRA_COMMAND_FEEDBACK))
    }

    @Test
    fun theSearchFallsBackFromTheAskedFieldToOthersAndToAccentlessText() {
        MusicTestSupport.phoneHolds(listOf(lacTroi, noiNay, hongNhan))
        val collector = MusicCollector(app)
        fun search(text: String): SearchResult {
            val query = VoiceCommandParser.normalizeCommandText(text)
            // The suspend search runs on the application scope and its Deferred is polled, so the
            // looper keeps turning while it runs; getCompleted is only called once it has
            // finished.
            val result = MyApp.applicationScope.async { collector.searchSongs(query, text) }
            waitTicking("the search") { result.isCompleted }
            return result.getCompleted()
        }
        fun paths(result: SearchResult) = (result as SearchResult.Found).songs.map { it.path }.toSet()
        // "của" asks for the artist, which gives both Sơn Tùng songs.
        assertEquals(setOf(lacTroi.path, noiNay.path), paths(search("nghe nhạc của sơn tùng")))
        // No title "jack": the general search finds the artist.
        assertEquals(setOf(hongNhan.path), paths(search("mở bài jack")))
        // The accentless "lac troi" still finds the accented title.
        assertTrue(lacTroi.path in paths(search("mở bài lac troi")))
        // A bare "mở nhạc" has no term, and the result is Found with isRandom set.
        assertTrue((search("mở nhạc") as SearchResult.Found).isRandom)
        assertTrue(search("phát bài hát không có thật") is SearchResult.NotFound)
    }

    @Test
    fun helpOpensTheUserGuide() {
        val service = start()
        say(service, "hướng dẫn")
        idle()
        OverlayServiceTest.forwardServiceStart(service)
        assertEquals(UserGuideActivity::class.java.name, nextActivity()!!.component!!.className)
    }

    @Test
    fun mapAppsOpenByVoice_orTheirStorePage() {
        val service = start()
        // The map app is installed after the service has started and before the command.
        PhoneHost.install("vn.vietmap.live")
        say(service, "mở bản đồ")
        idle()
        // With Vietmap installed, a plain request for the map opens it.
        assertEquals("vn.vietmap.live", nextActivity()!!.component!!.packageName)
        say(service, "mở bản đồ waze")
        idle()
        // Waze isn't installed, so its Play Store page opens through a market URI.
        assertEquals("market://details?id=com.waze", nextActivity()!!.dataString)
    }

    @Test
    fun searchesAreRecordedInTheUsersHistory() {
        val email = "history-${UUID.randomUUID()}@example.com"
        // commit writes synchronously, so the email is in place before the service starts.
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putString("USER_EMAIL", email).commit()
        val service = start()
        val notFound = app.getString(R.string.voice_not_found, app.getString(R.string.voice_subject_song_full, "không có thật"))
        // Each round waits until the not-found reply has been said one more time than before, then
        // idles 1 s so that round's history write can finish.
        repeat(2) { time ->
            say(service, "phát bài hát không có thật")
            waitTicking("the reply") { said().count { it == notFound } > time }
            idle(1000)
        }
        val doc = FirebaseFirestore.getInstance().collection("users").document(email).get()
        idle()
        // The counters sit under this nested field path in the user's document.
        val history = "devices.robolectric.search_history.m"
        // Two failed searches count 2 failures and 0 successes.
        assertEquals(2L, doc.result.getLong("$history.failure"))
        assertEquals(0L, doc.result.getLong("$history.success"))
    }

    @Test
    fun theParserReadsEachModeItsTermAndTheOnlineHint() {
        val config = loadKeywordConfig(app, R.raw.keyword)
        fun parse(text: String) = VoiceCommandParser.parse(VoiceCommandParser.normalizeCommandText(text), config)
        assertEquals("mở nhạc", VoiceCommandParser.normalizeCommandText("Dạ, trợ lý ơi, mở nhạc!"))
        // A phrase with no filler comes back unchanged.
        assertEquals("dạng bài", VoiceCommandParser.normalizeCommandText("dạng bài"))
        // The parse result holds the mode, the term, the online flag (false), the normalized
        // sentence and the trigger phrase that matched.
        assertEquals(ParsedVoiceCommand(VoiceSearchMode.SONG, "lạc trôi", false, "phát bài hát lạc trôi", "phát bài hát"), parse("phát bài hát lạc trôi"))
        assertEquals(VoiceSearchMode.ALBUM to "tháng tư", parse("mở album tháng tư").let { it.mode to it.searchTerm })
        assertEquals(VoiceSearchMode.ARTIST to "sơn tùng", parse("nghe nhạc của sơn tùng").let { it.mode to it.searchTerm })
        assertEquals(VoiceSearchMode.GENERAL to "trữ tình", parse("mở nhạc trữ tình").let { it.mode to it.searchTerm })
        assertEquals(VoiceSearchMode.RANDOM to null, parse("mở nhạc").let { it.mode to it.searchTerm })
        // "youtube" sets online and is left out of the term, which leaves song mode with "sơn
        // tùng".
        val online = parse("mở bài youtube sơn tùng")
        assertTrue(online.online)
        assertEquals(VoiceSearchMode.SONG to "sơn tùng", online.mode to online.searchTerm)
    }

    @Test
    fun stopRequestsEndAConversation_questionsAboutStoppingDoNot() {
        assertTrue(StopConversationIntent.isStopRequest("Thôi nhé!"))
        assertTrue(StopConversationIntent.isStopRequest("kết thúc hội thoại"))
        assertTrue(StopConversationIntent.isStopRequest("stop talking"))
        // Questions that only mention stopping are not stop requests.
        assertFalse(StopConversationIntent.isStopRequest("làm sao để dừng"))
        assertFalse(StopConversationIntent.isStopRequest("stop là gì"))
    }
}
