/*
 * Checks voice navigation. A command reaches CommandProcessor directly or goes through the running
 * assistant; the address is cut from the sentence, a map app is chosen from keywords and what is
 * installed, and the resulting activity intent is taken from the queue. Addresses named but not
 * saved are stored as unnamed rows, while a saved name is resolved to its stored address. The last
 * two tests check that the default map opens after start only when AUTO_OPEN_MAP_ON_START is set.
 * setUp empties the address book and drains queued activity starts, so each test sees only its
 * own.
 */
package vn.ixlavel.myassistant

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import vn.ixlavel.myassistant.PhoneHost.app
import vn.ixlavel.myassistant.PhoneHost.idle
import vn.ixlavel.myassistant.PhoneHost.install
import vn.ixlavel.myassistant.PhoneHost.nextActivity
import vn.ixlavel.myassistant.data.repository.AddressRepository

/** Issue 9, jobs 1 and 2: navigating by voice and opening the default map at start. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "vi")
class NavigationTest {
    /**
     * A getter, so every use gets whichever repository instance is current at that moment.
     */
    private val book get() = AddressRepository.getInstance(app)

    @Before
    fun emptyBook() {
        PhoneHost.freshAddressBook()
        // Drains every queued activity start left from earlier work.
        while (nextActivity() != null) Unit
    }

    @Test
    fun aSavedNameIsNavigatedToByVoiceInGoogleMaps() {
        // Installs the Maps package with its activity, so the navigation intent can be resolved to
        // MapsActivity.
        install("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
        runBlocking { book.insertAddress(AddressInfo("Nhà ngoại", "12 Lê Lợi, Huế", "")) }
        PhoneHost.grantVoice()
        PhoneHost.speechEngineReady()
        val service = PhoneHost.startAssistant()

        PhoneHost.say(service, "chỉ đường đến nhà ngoại bằng google maps")
        idle()
        val map = nextActivity()!!
        assertEquals(Intent.ACTION_VIEW, map.action)
        // The intent uses the google.navigation scheme with the saved address, not the spoken
        // name, URL-encoded and followed by mode=d.
        assertEquals("google.navigation:q=" + Uri.encode("12 Lê Lợi, Huế") + "&mode=d", map.dataString)
        assertEquals("com.google.android.maps.MapsActivity", map.component!!.className)
        // A saved place is not added again as an unnamed one.
        idle(500)
        // Checked after a further 500 ms, so a delayed save would already have happened.
        assertEquals(emptyList<AddressInfo>(), runBlocking { book.getUnnamed() })
    }

    @Test
    fun theAddressIsCutFromTheSentenceAndKeptAsUnnamed() {
        install("com.waze")
        val processor = CommandProcessor(app)
        // Runs one command and returns the q parameter of the intent aimed at the Waze package;
        // each call takes one started activity from the queue.
        fun wazeQuery(command: String): String? {
            processor.processCommand(command)
            val intent = nextActivity()!!
            assertEquals("com.waze", intent.`package`)
            return intent.data!!.getQueryParameter("q")
        }
        // Route words, travel mode and app names are stripped, leaving only the place.
        assertEquals("hồ gươm", wazeQuery("chỉ đường tới hồ gươm trên waze"))
        assertEquals("chợ bến thành", wazeQuery("dẫn đường đến chợ bến thành bằng xe máy"))
        // Without Google Maps installed a Google request goes to Waze; the keyword leaves the address.
        assertEquals("nhà thờ lớn", wazeQuery("đi đến google nhà thờ lớn"))
        assertEquals("hồ tây", wazeQuery("đi tới vietmap hồ tây"))
        // The unnamed rows arrive later, so this waits for all four; they come back in
        // alphabetical order, not the order spoken.
        PhoneHost.waitUntil("the unnamed addresses") { runBlocking { book.getUnnamed() }.size == 4 }
        assertEquals(listOf("chợ bến thành", "hồ gươm", "hồ tây", "nhà thờ lớn"), runBlocking { book.getUnnamed() }.map { it.address })
    }

    @Test
    fun withNoMapAppTheStorePageOpens() {
        // With no map app installed, the Waze store page opens instead.
        CommandProcessor(app).processCommand("chỉ đường đến hồ gươm")
        assertEquals("market://details?id=com.waze", nextActivity()!!.dataString)
    }

    @Test
    fun providerKeywordsPickGoogleMapsElseWaze() {
        // The command is the assert message, so a failure names it; an empty command falls to
        // Waze.
        for (command in listOf("đến hồ gươm bằng google maps", "đi bằng Google Map", "mở g-map", "dùng gmap", "tìm trên google"))
            assertEquals(command, NavigationProvider.GOOGLE_MAPS, NavigationProviderParser.parse(command))
        for (command in listOf("đến hồ gươm bằng waze", "đến hồ gươm", ""))
            assertEquals(command, NavigationProvider.WAZE, NavigationProviderParser.parse(command))
    }

    @Test
    fun theDefaultMapOpens12SecondsAfterStartWhenSet() {
        install("com.waze")
        // commit writes the flag at once, before the start-up timer is idled.
        app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE).edit().putBoolean("AUTO_OPEN_MAP_ON_START", true).commit()
        // Nothing has opened at 11 s, but Waze has by 12.5 s.
        idle(11000)
        assertNull(nextActivity())
        idle(1500)
        assertEquals("com.waze", nextActivity()!!.component!!.packageName)
    }

    @Test
    fun nothingOpensAtStartWhenUnset() {
        install("com.waze")
        idle(12500)
        assertNull(nextActivity())
    }
}
