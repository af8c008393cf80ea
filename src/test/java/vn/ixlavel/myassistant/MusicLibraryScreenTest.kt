/*
 * Checks the music library screen. Launching through MainActivity's launcher intent must open
 * MusicActivity without listening, and its ExpandableListView is filled from the songs
 * MusicTestSupport places in FakeMediaStore. setUp resets singletons, grants audio and
 * notification permissions, stocks the media store and empties MusicRepository, so each test
 * starts with no stored songs. The tests regroup by album, artist or folder, expand groups, tap
 * rows and group play buttons, read the intents sent to OverlayService, and scan to store playable
 * songs.
 */
package vn.ixlavel.myassistant

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import vn.ixlavel.myassistant.MusicTestSupport.FakeMediaStore
import vn.ixlavel.myassistant.MusicTestSupport.runUntil
import vn.ixlavel.myassistant.data.repository.MusicRepository

/** Issue 4: the launcher opens the music library, filled from the phone's music. */
@RunWith(RobolectricTestRunner::class)
class MusicLibraryScreenTest {
    private val app = ApplicationProvider.getApplicationContext<MyApp>()
    private val dir = "/storage/emulated/0/Music"
    /**
     * Album X holds two songs and Album Y one, which the group and play-intent checks rely on.
     */
    private val one = Song("Bài Một", "Ca Sĩ A", "Album X", 1000, 0, "$dir/X/mot.mp3")
    private val two = Song("Bài Hai", "Ca Sĩ B", "Album X", 1000, 0, "$dir/X/hai.mp3")
    private val three = Song("Bài Ba", "Ca Sĩ A", "Album Y", 1000, 0, "$dir/Y/ba.mp3")

    @Before
    fun setUp() {
        MusicTestSupport.freshSingletons()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS)
        // The FLAC file has no decoder on this phone.
        MusicTestSupport.phoneHolds(listOf(one, two, three, Song("Bài Lạ", "Ca Sĩ C", "Album Z", 1000, 0, "$dir/Z/la.flac")))
        // With an empty repository, the groups shown can only come from the media store.
        runBlocking { MusicRepository.getInstance(app).replaceAllSongs(arrayListOf()) }
    }

    private fun openFromLauncher(): MusicActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(app).nextStartedActivity
        assertEquals(MusicActivity::class.java.name, next.component!!.className)
        // The default here is true, so the extra must be present and false.
        assertFalse(next.getBooleanExtra("start_listening", true))
        val activity = Robolectric.buildActivity(MusicActivity::class.java, next).setup().get()
        // Groups load in the background, so this waits until the adapter has at least one.
        runUntil { groups(activity).isNotEmpty() }
        return activity
    }

    private fun groups(a: MusicActivity): List<String> {
        // The adapter is null before loading, which counts as no groups.
        val adapter = a.expandableListView.expandableListAdapter ?: return emptyList()
        return (0 until adapter.groupCount).map { (adapter.getGroup(it) as Group).name }
    }

    private fun row(list: ExpandableListView, title: String): View {
        shadowOf(Looper.getMainLooper()).idle()
        // Only children that are currently laid out are searched, so the group must already be
        // expanded. first() throws if no row shows the title.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.songTitle)?.text == title }
    }

    @Test
    fun launcherOpensLibraryGroupedByAlbumFromMediaStore() {
        val activity = openFromLauncher()
        // Album Z is missing because its only song is the FLAC one.
        assertEquals(listOf("Album X", "Album Y"), groups(activity))
        // The active filter's button is disabled, and Album is active at start.
        assertFalse(activity.btnFilterAlbum.isEnabled)
    }

    @Test
    fun filterButtonsRegroupAndGroupsExpand() {
        val activity = openFromLauncher()
        activity.findViewById<View>(R.id.btnFilterArtist).performClick()
        assertEquals(listOf("Ca Sĩ A", "Ca Sĩ B"), groups(activity))
        assertFalse(activity.btnFilterArtist.isEnabled)
        assertTrue(activity.btnFilterAlbum.isEnabled)
        activity.findViewById<View>(R.id.btnFilterFolder).performClick()
        // Folder grouping uses the parent directory name, so …/X/mot.mp3 falls under X.
        assertEquals(listOf("X", "Y"), groups(activity))
        assertFalse(activity.btnFilterFolder.isEnabled)

        val list = activity.expandableListView
        shadowOf(Looper.getMainLooper()).idle()
        // Group headers are tagged with their name; the expand icon toggles the group open and, on
        // the second tap, closed.
        list.findViewWithTag<View>("X").findViewById<View>(R.id.expandIcon).performClick()
        assertTrue(list.isGroupExpanded(0))
        // row throws if Bài Hai is not shown, which proves the group's children are visible.
        row(list, "Bài Hai")
        shadowOf(Looper.getMainLooper()).idle()
        list.findViewWithTag<View>("X").findViewById<View>(R.id.expandIcon).performClick()
        assertFalse(list.isGroupExpanded(0))
    }

    @Test
    fun tappingSongsAndGroupsSendsPlayerIntents() {
        val activity = openFromLauncher()
        val list = activity.expandableListView
        list.expandGroup(0)
        row(list, "Bài Hai").performClick()
        // Tapping the second song of Album X sends PLAYER_PLAY_LIST with the whole group and
        // position 1.
        val playList = shadowOf(app).nextStartedService
        assertEquals("PLAYER_PLAY_LIST", playList.action)
        assertEquals("Album X", playList.getStringExtra("GROUP_NAME"))
        assertEquals(1, playList.getIntExtra("SONG_POSITION", -1))
        assertEquals(listOf(one, two), playList.getParcelableArrayListExtra<Song>("MUSIC_DATA"))

        // A group of one song plays that song alone.
        list.expandGroup(1)
        row(list, "Bài Ba").performClick()
        val single = nextPlayerIntent()
        assertEquals("PLAYER_PLAY_SONG", single.action)
        assertEquals(three, single.getParcelableExtra<Song>("MUSIC_DATA"))

        // The group's play button: the whole group, then pause once the player reports it playing.
        activity.currentGroupName = null
        // With no current group set, the play button starts the group.
        shadowOf(Looper.getMainLooper()).idle()
        list.findViewWithTag<View>("Album X").findViewById<View>(R.id.btnPlayGroup).performClick()
        val group = nextPlayerIntent()
        assertEquals("PLAYER_PLAY_LIST", group.action)
        // Unlike a row tap, the group button sends no SONG_POSITION.
        assertFalse(group.hasExtra("SONG_POSITION"))
        assertEquals(listOf(one, two), group.getParcelableArrayListExtra<Song>("MUSIC_DATA"))
        // Reports Album X as playing; after the list redraws, the same button sends PLAYER_PAUSE.
        activity.playbackState = activity.playbackState.copy(isPlaying = true, groupName = "Album X")
        shadowOf(Looper.getMainLooper()).idle()
        list.findViewWithTag<View>("Album X").findViewById<View>(R.id.btnPlayGroup).performClick()
        assertEquals("PLAYER_PAUSE", nextPlayerIntent().action)
    }

    /** The next intent to OverlayService that carries a player action (keep-alive starts are skipped). */
    private fun nextPlayerIntent(): Intent {
        while (true) {
            val next = shadowOf(app).nextStartedService
            if (next.action != null) return next
        }
    }

    @Test
    fun scanStoresPlayableSongsAndShowsCount() {
        val activity = openFromLauncher()
        // This file has no artist tag.
        val four = Song("Bài Bốn", "", "Album Z", 1000, 0, "$dir/Z/bon.mp3")
        // Adds a playable mp3 with an empty artist after the first load.
        FakeMediaStore.rows = FakeMediaStore.rows + four
        activity.findViewById<View>(R.id.btnScan).performClick()
        // The toast counts 4: the first three plus Bài Bốn, with the FLAC file left out.
        runUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.toast_scan_found, 4) }
        shadowOf(Looper.getMainLooper()).idle()
        // Album Z now appears because it holds a playable song.
        assertEquals(listOf("Album X", "Album Y", "Album Z"), groups(activity))
        val stored = runBlocking { MusicRepository.getInstance(app).ensureLibraryLoaded() }
        // The repository holds exactly the four playable songs, and the empty artist is kept as it
        // is.
        assertEquals(setOf(one, two, three, four), stored.toSet())
    }
}
