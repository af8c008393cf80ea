/*
 * Drives playback end to end. Each player intent is queued with startService, and deliver hands it
 * to a single OverlayService controller. The test then checks the MyPlayer singleton's player,
 * along with MusicActivity, the visualizer, the media notification, saved preferences and database
 * rows. setUp resets the singletons, writes three 90-second WAV files under the app's files dir
 * and stores them as the whole library, so each test starts from the same three songs. Playback
 * only advances while the main looper and test clock run, so most waits go through runUntil rather
 * than one idle. tearDown resets the singletons again, so a player from one test cannot keep
 * playing into the next.
 */
package vn.ixlavel.myassistant

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import vn.ixlavel.myassistant.MusicTestSupport.runUntil
import vn.ixlavel.myassistant.data.repository.MusicRepository
import java.io.File

/** Issue 7: the player intents reach MyPlayer through OverlayService, and what plays comes back. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MusicTestSupport.PacedAudioTrack::class])
class MusicPlaybackTest {
    /**
     * The same application instance serves startService, permission grants and preferences
     * throughout a test.
     */
    private val app = ApplicationProvider.getApplicationContext<MyApp>()
    /**
     * Built in setUp in order, so index 1 is the song titled Hai, which the screen test looks for.
     */
    private lateinit var songs: List<Song>
    /**
     * Null until deliver meets the first queued start and builds the service from it; every later
     * intent reuses that controller, so onCreate runs at most once per test.
     */
    private var service: ServiceController<OverlayService>? = null
    /**
     * Incremented before each startCommand, so every delivered intent gets a new, rising start id.
     */
    private var startId = 0
    /**
     * Read again on every access because freshSingletons replaces MyPlayer.instance; the !! fails
     * the test at once if no player has been created yet.
     */
    private val player get() = MyPlayer.instance!!.player

    @Before
    fun setUp() {
        // Drops the player, database and repositories an earlier test left behind, before this
        // test touches any of them.
        MusicTestSupport.freshSingletons()
        // Grants recording, audio-reading and notification permissions before any service or
        // screen is started.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS)
        val dir = File(app.filesDir, "Music/Album A")
        // Each song's file is named by its 1-based index, so Hai at index 1 is written to 2.wav;
        // each file is 90 seconds long, matching the 90_000 ms duration given to Song.
        songs = listOf("Một", "Hai", "Ba").mapIndexed { i, title ->
            val file = MusicTestSupport.writeWav(File(dir, "${i + 1}.wav"), 90.0)
            Song(title, "Ca Sĩ", "Album A", 90_000, 0, file.path)
        }
        // runBlocking makes the suspend call finish, so the library holds exactly these three
        // songs before any test body runs.
        runBlocking { MusicRepository.getInstance(app).replaceAllSongs(ArrayList(songs)) }
    }

    /** This test's player stops with it, so nothing it still plays reaches the start of the next test. */
    @After
    fun tearDown() = MusicTestSupport.freshSingletons()

    /** Hands every intent the app started for OverlayService to the one running service. */
    private fun deliver() {
        // Keeps draining the shadow's queue of started-service intents until nextStartedService is
        // null, so starts queued while one intent is being handled are also delivered in this
        // call.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            // The first intent both builds and creates the service and is then passed to
            // startCommand; every later intent reaches the controller already stored in service.
            val running = service ?: Robolectric.buildService(OverlayService::class.java, intent).create().also { service = it }
            // withIntent swaps the controller's intent, so this startCommand passes this intent to
            // onStartCommand with flags 0 and the next start id.
            running.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /**
     * Queues the intent the way the app does and delivers it straight away, so the caller can
     * assert on the player on the very next line.
     */
    private fun send(action: String, extras: Intent.() -> Unit = {}) {
        app.startService(Intent(app, OverlayService::class.java).setAction(action).apply(extras))
        deliver()
    }

    /**
     * SONG_POSITION is only put when a position is given; the resume test leaves it out so the
     * service picks where to start.
     */
    private fun playList(group: String, list: List<Song>, position: Int? = null) = send("PLAYER_PLAY_LIST") {
        putExtra("GROUP_NAME", group)
        putParcelableArrayListExtra("MUSIC_DATA", ArrayList(list))
        if (position != null) putExtra("SONG_POSITION", position)
    }

    /**
     * setup runs the activity through its lifecycle, but the grouped list can still be empty then,
     * so the looper runs until the adapter has at least one group.
     */
    private fun openScreen(): MusicActivity {
        val activity = Robolectric.buildActivity(MusicActivity::class.java).setup().get()
        runUntil { (activity.expandableListView.expandableListAdapter?.groupCount ?: 0) > 0 }
        return activity
    }

    /**
     * A click may queue a service start, so deliver runs before the caller checks the player.
     */
    private fun click(activity: MusicActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        deliver()
    }

    @Test
    fun songTappedOnTheScreenPlaysInTheServiceAndTheScreenFollows() {
        val activity = openScreen()
        val list: ExpandableListView = activity.expandableListView
        // Group 0 is the only album in setUp's library; idling lets the list lay out its child
        // rows before they are searched by title.
        list.expandGroup(0)
        shadowOf(Looper.getMainLooper()).idle()
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.songTitle)?.text == "Hai" }.performClick()
        // Tapping Hai queues a play intent; once it is delivered all three songs are loaded and
        // index 1 is current.
        deliver()
        assertEquals(3, player.mediaItemCount)
        assertEquals(1, player.currentMediaItemIndex)
        // Both sides are awaited: the player, and the activity's own playbackState, which can lag
        // behind it.
        runUntil { player.isPlaying && activity.playbackState.isPlaying }
        // The title view only changes once the screen hears of the new item, so this polls instead
        // of asserting once.
        runUntil { activity.findViewById<TextView>(R.id.tvSongTitle).text == player.currentMediaItem!!.mediaMetadata.title }
        assertEquals("Album A", activity.playbackState.groupName)

        // Play/pause is a toggle: the first click pauses and the second resumes, each checked on
        // the player.
        click(activity, R.id.iconPlayPause)
        runUntil { !player.isPlaying && !activity.playbackState.isPlaying }
        click(activity, R.id.iconPlayPause)
        runUntil { player.isPlaying }
        // Prev and next are measured from the index reached now; with Hai current, prev goes to 0
        // and next comes back to 1, asserted right after each click.
        val at = player.currentMediaItemIndex
        click(activity, R.id.iconPrev)
        assertEquals(at - 1, player.currentMediaItemIndex)
        click(activity, R.id.iconNext)
        assertEquals(at, player.currentMediaItemIndex)
    }

    @Test
    fun waveformOfWhatPlaysReachesTheVisualizer() {
        val activity = openScreen()
        val view = activity.findViewById<MusicVisualizer>(R.id.visualizer)
        // The private magnitudes field is read by reflection; the test waits for it to be set,
        // then needs one value above zero from the square-wave audio.
        val bars = MusicVisualizer::class.java.getDeclaredField("magnitudes").apply { isAccessible = true }
        playList("Album A", songs, 0)
        runUntil { bars.get(view) != null }
        assertTrue((bars.get(view) as FloatArray).any { it > 0f })
    }

    @Test
    fun shuffleAndRepeatToggleAndAreKeptForTheNextStart() {
        playList("Album A", songs, 0)
        // Each toggle is its own intent: one shuffle toggle turns shuffle on, and the first repeat
        // toggle gives REPEAT_MODE_ALL.
        send("PLAYER_TOGGLE_SHUFFLE")
        send("PLAYER_TOGGLE_REPEAT")
        assertTrue(player.shuffleModeEnabled)
        assertEquals(Player.REPEAT_MODE_ALL, player.repeatMode)
        // The modes are kept under shuffle_mode and repeat_mode in playback_settings; the defaults
        // false and -1 make a missing key fail the asserts.
        val prefs = app.getSharedPreferences("playback_settings", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("shuffle_mode", false))
        assertEquals(Player.REPEAT_MODE_ALL, prefs.getInt("repeat_mode", -1))
        // A second repeat toggle moves from ALL to ONE.
        send("PLAYER_TOGGLE_REPEAT")
        assertEquals(Player.REPEAT_MODE_ONE, player.repeatMode)

        // A new MyPlayer built after a reset stands for the next app start; it must come back with
        // shuffle on and REPEAT_MODE_ONE, the last value set.
        MusicTestSupport.freshSingletons()
        val next = MyPlayer.getInstance(app).player
        assertTrue(next.shuffleModeEnabled)
        assertEquals(Player.REPEAT_MODE_ONE, next.repeatMode)
    }

    @Test
    fun notificationButtonsControlThePlayer() {
        playList("Album A", songs, 0)
        runUntil { player.isPlaying }
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Reads the notification posted under id 2; its four actions must be in this order, with
        // Pause shown because the player is playing.
        val notification = shadowOf(manager).getNotification(2)
        assertEquals(listOf("Previous", "Pause", "Next", "Stop"), notification.actions.map { it.title.toString() })
        // Each action fires its PendingIntent and is then awaited: index 2 (Next) moves to song 1,
        // index 0 (Previous) back to 0, index 3 (Stop) halts playback, and index 1 starts it
        // again.
        notification.actions[2].actionIntent.send()
        runUntil { player.currentMediaItemIndex == 1 }
        notification.actions[0].actionIntent.send()
        runUntil { player.currentMediaItemIndex == 0 }
        notification.actions[3].actionIntent.send()
        runUntil { !player.isPlaying }
        notification.actions[1].actionIntent.send()
        runUntil { player.isPlaying }
    }

    @Test
    fun skipRulesSeekFourMinutesInLongFilesAndMoveOnInShortOnes() {
        // A single file over 10 minutes: next and previous seek 4 minutes.
        val long = MusicTestSupport.writeWav(File(app.filesDir, "Music/long.wav"), 11 * 60.0, rate = 4000)
        // An 11-minute file (660_000 ms) played as a single song, so the long-file skip rule
        // applies; the 4000 Hz rate halves the WAV's size compared with the default.
        send("PLAYER_PLAY_SONG") { putExtra("MUSIC_DATA", Song("Dài", "Ca Sĩ", "Live", 660_000, 0, long.path)) }
        // Duration stays C.TIME_UNSET until the media is prepared, so skips before then could not
        // be measured.
        runUntil { player.duration != C.TIME_UNSET }
        // It may already be playing: each skip is measured from where it stands just before.
        fun skip(action: String): Long = player.currentPosition.let { from -> send(action); player.currentPosition - from }
        // Next seeks forward 4 minutes twice, roughly 0 to 240 s to 480 s, and prev then goes back
        // 4 minutes; the 5-second band covers playback moving on while an intent is handled.
        assertTrue(skip("PLAYER_PLAY_NEXT") in 240_000L..245_000L)
        assertTrue(skip("PLAYER_PLAY_NEXT") in 240_000L..245_000L)
        assertTrue(skip("PLAYER_PLAY_PREV") in -240_000L..-235_000L)
        // A short single song: next goes to its end, previous back to the start.
        send("PLAYER_PLAY_SONG") { putExtra("MUSIC_DATA", songs[0]) }
        // Waits again until the new 90-second song is prepared and its duration is known.
        runUntil { player.duration != C.TIME_UNSET }
        // With a short song alone, prev returns to under one second and next seeks to within a
        // second of the end instead of changing song.
        send("PLAYER_PLAY_PREV")
        assertTrue(player.currentPosition < 1000)
        send("PLAYER_PLAY_NEXT")
        assertTrue(player.currentPosition >= player.duration - 1000)
    }

    @Test
    fun pausedPlaceIsKeptPerGroupAndPlaysAreCounted() {
        val saved = app.getSharedPreferences("player_state", Context.MODE_PRIVATE)
        // Twelve old backups with lastPlayed 1 to 12, so old0 is the oldest and old11 the newest.
        val old = (0 until 12).map { PlaybackStateBackup("old$it", null, "/old/$it.mp3", 0, 0, lastPlayed = it + 1L) }
        // commit writes at once, so the stored list is in place before playback starts.
        saved.edit().putString("playback_states", PlaybackStateManager.gson.toJson(old)).commit()

        // Plays the list from index 1 and seeks 5 s into that same item; the saved list is read
        // right after PLAYER_PAUSE.
        playList("Album A", songs, 1)
        runUntil { player.isPlaying }
        player.seekTo(1, 5_000)
        send("PLAYER_PAUSE")
        // Read back with the same Gson and list type that PlaybackStateManager uses to write it.
        val states: List<PlaybackStateBackup> =
            PlaybackStateManager.gson.fromJson(saved.getString("playback_states", "[]"), PlaybackStateListType().type)
        // The newest ten are kept: this one and the nine newest old ones.
        assertEquals(setOf("Album A") + (3 until 12).map { "old$it" }, states.map { it.id }.toSet())
        // The Album A entry holds the second song's path and a position of at least the 5 s sought
        // to.
        val entry = states.first { it.id == "Album A" }
        assertEquals(songs[1].path, entry.songPath)
        assertTrue(entry.positionMs >= 5_000)

        // Another song plays, then the group comes back where it stopped.
        send("PLAYER_PLAY_SONG") { putExtra("MUSIC_DATA", songs[2]) }
        // The group is sent again in shuffled order with no SONG_POSITION, yet it resumes at
        // songs[1] from 5 s or later, so the saved place does not depend on list order.
        playList("Album A", songs.shuffled())
        assertEquals(songs[1].path, MyPlayer.instance!!.getCurrentPath())
        assertTrue(player.currentPosition >= 5_000)

        val repo = MusicRepository.getInstance(app)
        // The play count reaches the database later, so this polls until songs[1] has been counted
        // once, then checks that lastPlayedAt was set too.
        runUntil { runBlocking { repo.songDao.getByPath(songs[1].path)!!.playCount >= 1 } }
        assertTrue(runBlocking { repo.songDao.getByPath(songs[1].path)!!.lastPlayedAt } > 0)
    }
}
