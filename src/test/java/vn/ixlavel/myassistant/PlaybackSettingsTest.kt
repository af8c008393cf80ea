package vn.ixlavel.myassistant

import android.Manifest
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Looper
import android.widget.Spinner
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.ixlavel.myassistant.music.MusicSource
import vn.ixlavel.myassistant.music.MusicSourceResolver

/** Issue 7: the playlist order and the music-source order chosen in Settings are saved and applied. */
@RunWith(RobolectricTestRunner::class)
class PlaybackSettingsTest {
    private val app = ApplicationProvider.getApplicationContext<MyApp>()

    @Test
    fun playlistOrderAndSourceOrderChosenInSettingsAreSavedAndApplied() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.youtube" })
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

        settings.findViewById<Spinner>(R.id.spinnerPlaylistOrder).setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(PlaybackSettingsManager.PlaylistOrderMode.RANDOM, PlaybackSettingsManager.getPlaylistOrderMode(app))
        val ordered = (1..30).map { Song("Bài $it", "Ca Sĩ", "Album", 1000, 0, "/Music/$it.mp3") }
        val played = PlaybackSettingsManager.applySettings(app, ordered)
        assertNotEquals(ordered, played)
        assertEquals(ordered.toSet(), played.toSet())

        // YouTube is dragged above the phone's own music and dropped.
        val list = settings.findViewById<RecyclerView>(R.id.rvMusicSourceOrder)
        shadowOf(Looper.getMainLooper()).idle()
        // The list is set up again when the Spotify allow-list answers: the newest helper is the live one.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().last()
        val drag = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        val phone = list.findViewHolderForAdapterPosition(0)!!
        drag.onMove(list, phone, list.findViewHolderForAdapterPosition(1)!!)
        drag.clearView(list, phone)
        assertEquals("spotify,youtube,local",
            app.getSharedPreferences("playback_settings", Context.MODE_PRIVATE).getString("music_source_order", null))
        assertEquals(listOf(MusicSource.YOUTUBE, MusicSource.LOCAL), MusicSourceResolver.getAvailableSources(app))
        // A source the saved order lacks (one an update added) comes after the sources the user ordered.
        app.getSharedPreferences("playback_settings", Context.MODE_PRIVATE).edit().putString("music_source_order", "youtube,spotify").commit()
        assertEquals(listOf(MusicSource.YOUTUBE, MusicSource.LOCAL), MusicSourceResolver.getAvailableSources(app))
    }
}
