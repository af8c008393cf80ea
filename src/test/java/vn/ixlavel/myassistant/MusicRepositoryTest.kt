/*
 * Checks MusicRepository against its Room database. It covers lookups by path, album and folder,
 * ranked text search, random picks, and the one-time move of a song list kept in SharedPreferences
 * into Room. It also checks that a rescan keeps per-song play data and leaves other tables alone.
 * setUp resets the singletons, so each test gets a new repository and database handle, and each
 * test body runs inside runBlocking so the suspend calls run in order. Three fixture songs sit
 * under a Trinh folder, one of them in its Live subfolder, and one under Pop; the folder query
 * must leave out the subfolder's file.
 */
package vn.ixlavel.myassistant

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.ixlavel.myassistant.data.local.DatabaseProvider
import vn.ixlavel.myassistant.data.repository.AddressRepository
import vn.ixlavel.myassistant.data.repository.MusicRepository
import vn.ixlavel.myassistant.data.repository.SearchField

/** Issue 4: the Room library the screen and the voice search read. */
@RunWith(RobolectricTestRunner::class)
class MusicRepositoryTest {
    private val app = ApplicationProvider.getApplicationContext<MyApp>()
    /**
     * One music root shared by all fixture paths.
     */
    private val dir = "/storage/emulated/0/Music"
    private val one = Song("Hạ Trắng", "Khánh Ly", "Trịnh Ca", 1000, 0, "$dir/Trinh/ha_trang.mp3")
    private val two = Song("Diễm Xưa", "Khánh Ly", "Trịnh Ca", 1000, 0, "$dir/Trinh/diem_xua.mp3")
    /**
     * Tagged with a different album and artist from one and two, and filed in Trinh/Live, so it is
     * left out of both the album query and the folder query.
     */
    private val three = Song("Mưa Hồng", "Hồng Nhung", "Tuyển Tập", 1000, 0, "$dir/Trinh/Live/mua_hong.mp3")
    /**
     * The bracketed tag in the title is used to check that searching love still finds Lover.
     */
    private val lover = Song("Lover (Live)", "Taylor Swift", "Lover", 1000, 0, "$dir/Pop/lover.mp3")
    private lateinit var repo: MusicRepository

    @Before
    fun setUp() {
        MusicTestSupport.freshSingletons()
        repo = MusicRepository.getInstance(app)
    }

    @Test
    fun queriesByPathGroupTextAndAtRandom() = runBlocking {
        repo.replaceAllSongs(arrayListOf(one, two, three, lover))
        assertEquals("Diễm Xưa", repo.songDao.getByPath(two.path)?.title)
        assertNull(repo.songDao.getByPath("$dir/none.mp3"))
        // Album matching ignores case: lowercase trịnh ca finds both songs tagged Trịnh Ca.
        assertEquals(setOf(one, two), repo.getByAlbum("trịnh ca").toSet())
        // The folder holds its own files, not those of its subfolders.
        assertEquals(setOf(one, two), repo.getByFolder("storage/emulated/0/Music/Trinh").toSet())
        // Search ignores diacritics: unaccented diem xua ranks Diễm Xưa first.
        assertEquals(listOf(two), repo.searchRanked("diem xua", SearchField.TITLE).take(1))
        assertEquals(three, repo.searchRanked("hồng nhung", SearchField.ARTIST).first())
        // A tag word is dropped only as a whole word: "Lover" keeps its letters.
        assertEquals(lover, repo.searchRanked("love", SearchField.TITLE).first())
        // Asking for 50 when only four exist returns every one of them; the set comparison ignores
        // order.
        assertEquals(setOf(one, two, three, lover), repo.getRandom(50).toSet())
    }

    @Test
    fun legacySongListMovesIntoRoomWhenTheLibraryLoads() = runBlocking {
        // Empties Room first, so ensureLibraryLoaded has to fall back to the legacy list.
        repo.replaceAllSongs(arrayListOf())
        val prefs = app.getSharedPreferences("MusicApp", Context.MODE_PRIVATE)
        // The legacy form is a Gson JSON array under song_list in the MusicApp preferences; commit
        // writes it before loading.
        prefs.edit().putString("song_list", Gson().toJson(arrayListOf(one, three))).commit()

        // Loading returns the two legacy songs and removes the key, so the move is made only once.
        assertEquals(setOf(one, three), repo.ensureLibraryLoaded().toSet())
        assertFalse(prefs.contains("song_list"))
        // The moved rows are indexed for search.
        assertEquals(one, repo.searchRanked("ha trang", SearchField.TITLE).first())
    }

    @Test
    fun rescanKeepsPlayCountsGainsAndSavedAddresses() = runBlocking {
        // The nanoTime suffix keeps this name distinct from any address row already stored.
        val addresses = AddressRepository.getInstance(app)
        val home = "Nhà ${System.nanoTime()}"
        addresses.insertAddress(AddressInfo(0, home, "12 Phố Huế, Hà Nội", "21.01,105.85"))
        repo.replaceAllSongs(arrayListOf(one, two))
        // Gives one a -3.5 dB gain, which is also what marks it as loudness-scanned in the checks
        // below.
        repo.updateLoudnessGains(listOf(one.path to -3.5f))
        repo.recordPlayAsync(one.path)
        // recordPlayAsync returns before the count is written, so this polls until it reads 1.
        MusicTestSupport.runUntil { runBlocking { repo.songDao.getByPath(one.path)!!.playCount == 1 } }
        // A resume position stored with the song.
        DatabaseProvider.getDatabase(app).openHelper.writableDatabase
            .execSQL("UPDATE songs SET currentPlayPosition = ? WHERE path = ?", arrayOf<Any>(42_000L, two.path))

        // The rescan passes plain Song objects with no play data; for paths already stored, the
        // count, last-played time, gain, scan flag and resume position survive, while the newly
        // added three starts unscanned.
        repo.replaceAllSongs(arrayListOf(one, two, three))
        val kept = repo.songDao.getByPath(one.path)!!
        assertEquals(1, kept.playCount)
        assertTrue(kept.lastPlayedAt > 0)
        assertEquals(-3.5f, kept.gainDb, 0.001f)
        assertTrue(kept.loudnessScanned)
        assertFalse(repo.songDao.getByPath(three.path)!!.loudnessScanned)
        assertEquals(42_000L, repo.songDao.getByPath(two.path)!!.currentPlayPosition)
        // Only the song table is rebuilt: the address saved above is still there.
        assertTrue(addresses.getAll().any { it.name == home })
        // The search index follows the new library.
        assertEquals(three, repo.searchRanked("mua hong", SearchField.TITLE).first())
    }
}
