/*
 * Drives ShareReceiverActivity with ACTION_SEND text shares and checks that a shared place gets
 * named in a dialog and saved through AddressRepository. A local HttpServer on a free port answers
 * the short-link path with a 302 redirect to a place URL carrying coordinates. Any other path gets
 * a page whose og:title is generic, so the tests expect the address to come from a name line in
 * the shared text or else from the redirect's coordinates. Each test starts from an empty address
 * book, and the server is stopped after each one. The last two tests call GoogleMapsShareParser
 * directly.
 */
package vn.ixlavel.myassistant

import android.content.DialogInterface
import android.content.Intent
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import vn.ixlavel.myassistant.PhoneHost.app
import vn.ixlavel.myassistant.data.repository.AddressRepository
import java.net.InetSocketAddress

/** Issue 9, job 4: a place shared from Google Maps is named and saved in the address book. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "vi")
class ShareReceiverTest {
    /** Stands in for the short-link host: one redirect to a place page at coordinates. */
    private val maps = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // Every request path lands here: a path under the short-link prefix gets the redirect, and
        // anything else, including the redirect target, gets the place page.
        createContext("/") { exchange ->
            if (exchange.requestURI.path.startsWith("/maps.app.goo.gl/")) {
                exchange.responseHeaders.add("Location", "/maps/place/10.7769,106.7009/@10.7769,106.7009,17z")
                // A length of -1 tells HttpServer the response has no body.
                exchange.sendResponseHeaders(302, -1)
            } else {
                val page = "<html><head><meta property=\"og:title\" content=\"Google Maps\"></head></html>".toByteArray()
                exchange.sendResponseHeaders(200, page.size.toLong())
                exchange.responseBody.write(page)
            }
            // Closing the exchange ends the response, so the client isn't left waiting.
            exchange.close()
        }
        start()
    }

    @Before
    fun emptyBook() = PhoneHost.freshAddressBook()

    @After
    fun stop() = maps.stop(0)

    /**
     * setup() runs create, start and resume, so the activity reads the shared text straight away.
     */
    private fun share(text: String): ShareReceiverActivity =
        Robolectric.buildActivity(
            ShareReceiverActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
        ).setup().get()

    /**
     * Walks the dialog's view tree level by level: each step lists the children of the previous
     * level, and ifEmpty ends the sequence at the first empty level. It returns the first EditText
     * at any depth and throws NoSuchElementException if there is none.
     */
    private fun input(dialog: AlertDialog): EditText =
        generateSequence(listOf(dialog.window!!.decorView)) { views ->
            views.flatMap { v -> if (v is ViewGroup) (0 until v.childCount).map { v.getChildAt(it) } else emptyList() }.ifEmpty { null }
        }.flatten().filterIsInstance<EditText>().first()

    /** Waits for the name dialog, types [name] and saves. */
    private fun nameIt(name: String): AlertDialog {
        // The dialog only appears after the link has been resolved over HTTP, so the test polls
        // for it instead of expecting it right after share().
        PhoneHost.waitUntil("the name dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        input(dialog).setText(name)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        return dialog
    }

    @Test
    fun aSharedPlaceWithANameLineIsSavedUnderTheTypedName() {
        // The link points at the local server, but its path still starts with the short-link host,
        // so the server sends the redirect.
        val link = "http://127.0.0.1:${maps.address.port}/maps.app.goo.gl/xyz"
        val activity = share("Cà Phê Cộng\n$link")
        val dialog = nameIt("Quán quen")

        // The dialog shows the shared name line, and the saved address is that line rather than
        // the coordinates.
        assertTrue(PhoneHost.texts(dialog.window!!.decorView).contains("Cà Phê Cộng"))
        assertTrue(activity.isFinishing)
        assertEquals(app.getString(R.string.saved, "Quán quen"), ShadowToast.getTextOfLatestToast())
        val saved = runBlocking { AddressRepository.getInstance(app).findByNameIgnoreCase("Quán quen") }!!
        assertEquals("Cà Phê Cộng", saved.address)
    }

    @Test
    fun aLinkAloneIsSavedAtItsCoordinatesAndANameInUseIsRefused() {
        // Preloads "Nhà" so that typing "nhà" below collides despite the different case.
        runBlocking { AddressRepository.getInstance(app).insertAddress(AddressInfo("Nhà", "12 Lê Lợi", "")) }
        val activity = share("http://127.0.0.1:${maps.address.port}/maps.app.goo.gl/abc")
        val dialog = nameIt("nhà")
        // A name already in use puts an error on the field and keeps the dialog open instead of
        // finishing the activity.
        assertEquals(app.getString(R.string.error_message_name_exist), input(dialog).error)
        assertTrue(dialog.isShowing)

        input(dialog).setText("Quán")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(activity.isFinishing)
        // With no name line in the share, the address is the lat,lng pair taken from the redirect
        // target.
        assertEquals("10.7769,106.7009", runBlocking { AddressRepository.getInstance(app).findByNameIgnoreCase("Quán") }!!.address)
    }

    @Test
    fun coordinatesAreReadFromLinksAndDmsTitles() {
        fun at(url: String) = GoogleMapsShareParser.parseCoordinates(url)
        // The pin (!3d/!4d) wins over the viewport (@).
        assertEquals(10.77 to 106.7, at("https://www.google.com/maps/place/X/@10.5,106.5,15z/data=!3d10.77!4d106.7"))
        // A bare viewport URL gives the @ pair, and the zoom part "15z" is not part of the result.
        assertEquals(-33.85 to 151.2, at("https://www.google.com/maps/@-33.85,151.2,15z"))
        assertEquals(21.03 to 105.85, at("https://maps.google.com/?q=21.03,105.85"))
        assertEquals(16.46 to 107.59, at("https://www.google.com/maps/place/16.46,107.59"))
        // An unresolved short link has no coordinates in it, so parsing it alone yields null.
        assertNull(at("https://maps.app.goo.gl/abc"))

        val north = GoogleMapsShareParser.parseDmsCoordinates("10°46'37.0\"N 106°42'03.6\"E")!!
        // Worked conversion: 10 + 46/60 + 37.0/3600 = 10.776944, and 106 + 42/60 + 3.6/3600 =
        // 106.701.
        assertEquals(10.776944, north.first, 1e-6)
        assertEquals(106.701, north.second, 1e-6)
        // S and W make the values negative: 33 + 51/60 + 54/3600 = 33.865 and 151 + 12/60 +
        // 36/3600 = 151.21. Both are rounded to six decimals before the pair is compared, so
        // floating-point noise doesn't fail the exact equality.
        assertEquals(-33.865 to -151.21, GoogleMapsShareParser.parseDmsCoordinates("33°51'54\"S 151°12'36\"W")!!.let { (a, b) -> Math.round(a * 1e6) / 1e6 to Math.round(b * 1e6) / 1e6 })
        assertNull(GoogleMapsShareParser.parseDmsCoordinates("Cà Phê Cộng"))
    }

    @Test
    fun aShareThatIsNoPlaceClosesTheScreen() {
        // An ACTION_VIEW intent carries no shared text, and the screen is expected to finish on
        // its own after the looper idles.
        val activity = Robolectric.buildActivity(ShareReceiverActivity::class.java, Intent(Intent.ACTION_VIEW)).setup().get()
        PhoneHost.idle()
        assertTrue(activity.isFinishing)
    }
}
