/*
 * Checks calling by voice through OverlayService with Vietnamese resources. Each test starts the
 * assistant through PhoneHost, speaks a command by clicking the mic and delivering a recognition
 * result, and moves the main looper clock on. It then reads what text-to-speech last spoke and
 * which activity was started. A confirmation depends on the service keeping a pending call between
 * the spoken question and the next heard answer. The tests also cover a yes, a no, silence, a
 * denied call permission, choosing among contacts and the typed path from Settings.
 */
package vn.ixlavel.myassistant

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import vn.ixlavel.myassistant.PhoneHost.app
import vn.ixlavel.myassistant.PhoneHost.hear
import vn.ixlavel.myassistant.PhoneHost.idle
import vn.ixlavel.myassistant.PhoneHost.lastSpoken
import vn.ixlavel.myassistant.PhoneHost.nextActivity
import vn.ixlavel.myassistant.PhoneHost.say

/** Issue 10: calls by voice through the assistant service, on a Vietnamese phone that Robolectric plays. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "vi")
class PhoneCallTest {
    @Before
    fun phone() {
        // The shadow package manager reports telephony, as on a phone.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        PhoneHost.grantVoice()
        PhoneHost.grant(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS)
        // Text-to-speech must be initialised, or lastSpoken has nothing to read.
        PhoneHost.speechEngineReady()
    }

    /** Asks by voice; once the question is spoken the assistant listens for the answer. */
    private fun ask(command: String): OverlayService {
        val service = PhoneHost.startAssistant()
        say(service, command)
        // One second lets the command be handled and the question spoken, which opens listening
        // for the answer.
        idle(1000)
        // Each call removes one started activity, so this empty loop drains the queue and later
        // checks see only activities started by the answer.
        while (nextActivity() != null) Unit
        return service
    }

    private fun assertCalled(number: String) {
        val call = nextActivity()!!
        assertEquals(Intent.ACTION_CALL, call.action)
        // The number must arrive in the tel: URI with spaces and country prefix already stripped.
        assertEquals("tel:$number", call.dataString)
    }

    @Test
    fun aConfirmedNumberIsCalled() {
        // Example: the ten spoken digit words, with "không" as zero, become 0912345678.
        val service = ask("gọi số không chín một hai ba bốn năm sáu bảy tám")
        assertEquals(app.getString(R.string.call_confirm_for_number, "0912345678"), lastSpoken())
        hear(service, "có")
        idle()
        assertCalled("0912345678")
        assertFalse(service.isPhoneCallPending)
    }

    @Test
    fun aContactWithOneMatchIsCalledAfterYes() {
        // "+84 912 345 678" is expected to be dialled as 0912345678. "Mẹ Hiền" also contains "Mẹ",
        // yet the exact name wins and a single match is confirmed.
        ContactsStandIn.setUp("Mẹ" to "+84 912 345 678", "Mẹ Hiền" to "0987654321")
        val service = ask("gọi cho mẹ")
        assertEquals(app.getString(R.string.call_confirm_for_contact, "Mẹ"), lastSpoken())
        // An answer that starts with yes and goes on still confirms.
        hear(service, "có gọi đi")
        idle()
        assertCalled("0912345678")
    }

    @Test
    fun severalMatchesAskWhichOneThenConfirm() {
        // Both names start with "Lan", so the command matches two contacts.
        ContactsStandIn.setUp("Lan Anh" to "0911111111", "Lan Hương" to "0922222222")
        val service = ask("gọi điện cho lan")
        // The candidates are read out in provider order, joined by a comma and a space.
        assertEquals(app.getString(R.string.call_choose_contact, "Lan Anh, Lan Hương"), lastSpoken())
        hear(service, "lan hương")
        // The chosen name leads to a second question, which needs the same one second to be
        // spoken.
        idle(1000)
        assertEquals(app.getString(R.string.call_confirm_for_contact, "Lan Hương"), lastSpoken())
        hear(service, "có")
        idle()
        assertCalled("0922222222")
    }

    @Test
    fun noContactSaysSo() {
        ContactsStandIn.setUp("Lan Anh" to "0911111111")
        val service = ask("gọi cho ông ngoại")
        assertEquals(app.getString(R.string.phone_error_contact_not_found), lastSpoken())
        assertFalse(service.isPhoneCallPending)
    }

    @Test
    fun noCancels() {
        val service = ask("gọi 0912345678")
        // "không" reads as zero inside a number, but as an answer it declines the call.
        hear(service, "không, thôi")
        idle()
        assertEquals(app.getString(R.string.call_cancelled), lastSpoken())
        assertNull(nextActivity())
        assertFalse(service.isPhoneCallPending)
    }

    @Test
    fun silenceCancelsAfter15Seconds() {
        val service = ask("quay số 0912345678")
        // With the second already spent in ask, these two waits leave the call pending on one side
        // of the 15 second limit and cancelled on the other.
        idle(14000)
        assertTrue(service.isPhoneCallPending)
        idle(1500)
        assertEquals(app.getString(R.string.call_cancelled), lastSpoken())
        assertFalse(service.isPhoneCallPending)
        assertNull(nextActivity())
    }

    @Test
    fun withoutCallPermissionItSaysSo() {
        val service = ask("gọi số 0912345678")
        // The permission is revoked between asking and answering, so it is checked when the call
        // is placed, not when the command is heard.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE)
        hear(service, "có")
        idle()
        assertEquals(app.getString(R.string.phone_error_no_call_permission), lastSpoken())
        assertNull(nextActivity())
    }

    /** Settings' test tool types the command and the answer: banners stand in for listening. */
    @Test
    fun aTypedCallShowsTheConfirmBannerAndCallsOnYes() {
        val service = PhoneHost.startAssistant()
        // Start id 2 follows the 1 used when startAssistant started the service.
        fun type(text: String) =
            service.onStartCommand(Intent(app, OverlayService::class.java).putExtra(OverlayService.EXTRA_SIMULATE_VOICE_COMMAND, text), 0, 2)
        type("gọi số 0912345678")
        idle(1000)
        val banner = PhoneHost.texts(service.feedbackController.overlayView)
        assertTrue(banner.toString(), app.getString(R.string.test_voice_command_call_confirm) in banner)
        // A typed command shows a banner but does not open the listening overlay; the answer is
        // typed too.
        assertTrue(service.speechController.overlayViews["LISTENING"]?.visibility != View.VISIBLE)
        type("có")
        idle()
        assertCalled("0912345678")
    }
}
