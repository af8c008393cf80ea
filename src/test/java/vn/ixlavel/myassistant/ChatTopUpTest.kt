/*
 * Exercises chat top-up under Robolectric with a Firebase user. A package chosen from the Settings
 * dialog, from the overlay window or through launch extras makes the app create a document in the
 * Firestore "orders" collection and open its checkoutUrl with ACTION_VIEW. openedOrder follows
 * that trail: it takes the next ACTION_VIEW intent, reads the order named by the URL's last path
 * segment and checks that its checkoutUrl matches. Each step idles the main looper before reading
 * results. signOut after each test leaves the next test signed out until it calls signIn.
 */
package vn.ixlavel.myassistant

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.speech.RecognitionService
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.WindowManager
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Job 1 of issue 14: top up chats through the createOrder stand-in, which leaves every order unpaid. */
@RunWith(RobolectricTestRunner::class)
class ChatTopUpTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    @Test
    fun choosingAPackageInSettingsOpensItsCheckout() {
        val email = signIn()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The button opens the package picker, and the Standard package inside it starts the
        // order; idle lets the order and the view intent go out.
        settings.findViewById<View>(R.id.btnTopUpChat).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.btnPackageStandard).performClick()
        idle()

        val order = openedOrder()
        // Standard is 50 000 for ADD_1000_CHATS, carrying the signed-in email and PENDING status,
        // and the dialog closes after the choice.
        assertEquals(50000L, order["amount"])
        assertEquals("ADD_1000_CHATS", order["packageType"])
        assertEquals(email, order["email"])
        assertEquals("PENDING", order["status"])
        assertFalse(dialog.isShowing)
    }

    @Test
    fun listeningPanelShowsTopUpAsOverlayWindow() {
        signIn()
        // OverlayService is given overlay, audio and notification permissions and a registered
        // RecognitionService component before it is built and shows the listening panel.
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        val recognizer = ComponentName("com.google.android.googlequicksearchbox", "Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognizer)
        shadowOf(app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        val service = Robolectric.buildService(OverlayService::class.java).create().get()
        service.speechController.showOverlay("LISTENING")
        idle()
        overlayWith(R.id.btnTopUpChat)!!.findViewById<View>(R.id.btnTopUpChat).performClick()
        val topUp = overlayWith(R.id.btnPackageSmall)!!
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, (topUp.layoutParams as WindowManager.LayoutParams).type)
        topUp.findViewById<View>(R.id.btnPackageSmall).performClick()
        idle()

        // Small is 20 000. After the choice no visible window holds the picker any more.
        assertEquals(20000L, openedOrder()["amount"])
        assertNull(overlayWith(R.id.btnPackageSmall))
    }

    @Test
    fun launchExtrasStartTheSameCheckout() {
        signIn()
        // The extra_show_chat_topup extra opens the picker on launch, and the Experience button is
        // found in it.
        Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)
            .putExtra("extra_show_chat_topup", true)).setup()
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnPackageExperience))

        // MainActivity with purchase extras starts the same checkout and then finishes itself;
        // 100000 is the price of ADD_2500_CHATS.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra("extra_purchase_amount", 100000).putExtra("extra_purchase_package", "ADD_2500_CHATS")).setup().get()
        idle()
        assertEquals("ADD_2500_CHATS", openedOrder()["packageType"])
        assertTrue(main.isFinishing)
    }

    /** The dialog's buttons and Settings' package extra share one price list; the backend refuses any other amount. */
    @Test
    fun eachPackageHasItsPrice() {
        signIn()
        // The price table is kept in order so that button i matches entry i: Small 20 000,
        // Standard 50 000, LongHaul 100 000, Experience 200 000.
        val prices = linkedMapOf("ADD_350_CHATS" to 20000L, "ADD_1000_CHATS" to 50000L, "ADD_2500_CHATS" to 100000L, "ADD_6000_CHATS" to 200000L)
        val buttons = listOf(R.id.btnPackageSmall, R.id.btnPackageStandard, R.id.btnPackageLongHaul, R.id.btnPackageExperience)
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val settings = controller.get()
        prices.entries.forEachIndexed { i, (pkg, price) ->
            settings.findViewById<View>(R.id.btnTopUpChat).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(buttons[i]).performClick()
            idle()
            assertEquals(pkg to price, openedOrder().let { it["packageType"] to it["amount"] })

            // newIntent delivers the package extra to the running Settings activity, which must
            // open the same order as the button did.
            controller.newIntent(Intent(app, SettingsActivity::class.java).putExtra("extra_launch_payment_package", pkg))
            idle()
            assertEquals(pkg to price, openedOrder().let { it["packageType"] to it["amount"] })
        }
        // An unknown package shows the INVALID_PACKAGE toast and opens no view intent.
        controller.newIntent(Intent(app, SettingsActivity::class.java).putExtra("extra_launch_payment_package", "ADD_99_CHATS"))
        idle()
        assertEquals("INVALID_PACKAGE", ShadowToast.getTextOfLatestToast())
        assertNull(nextView())
    }

    @Test
    fun missingSignInOrRefusedOrderOpensNoCheckout() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        // Drains activities started during setup, so the later nextStartedActivity is the one the
        // click caused.
        while (shadowOf(app).nextStartedActivity != null) continue
        controller.get().findViewById<View>(R.id.btnTopUpChat).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnPackageSmall).performClick()
        val loginRequired = app.getString(R.string.chat_topup_login_required)
        // The toast is not there after one idle, so it is polled for.
        idleUntil { ShadowToast.getTextOfLatestToast() == loginRequired }
        assertEquals(loginRequired, ShadowToast.getTextOfLatestToast())
        // Without a user the click starts SettingsActivity again rather than a checkout page.
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        ShadowToast.reset()
        controller.newIntent(Intent(app, SettingsActivity::class.java).putExtra("extra_launch_payment_package", "ADD_350_CHATS"))
        idleUntil { ShadowToast.getTextOfLatestToast() == loginRequired }
        assertEquals(loginRequired, ShadowToast.getTextOfLatestToast())

        signIn()
        // Amount 1000 does not match the 20 000 of ADD_350_CHATS, so no checkout opens, yet
        // MainActivity still finishes.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)
            .putExtra("extra_purchase_amount", 1000).putExtra("extra_purchase_package", "ADD_350_CHATS")).setup().get()
        idle()
        assertNull(nextView())
        assertTrue(main.isFinishing)
    }

    private fun signIn(): String {
        // nanoTime gives each call its own email, so an order can be matched to the test that made
        // it.
        val email = "topup-${System.nanoTime()}@mail.example"
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(email, null))
        idle()
        return email
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Silent Google sign-in answers from Play services' own thread: runs the main looper until [done] holds. */
    private fun idleUntil(done: () -> Boolean) {
        // At most 250 rounds of idling plus a 20 ms sleep, about five seconds. It then returns
        // quietly and leaves the caller's assert to report the timeout.
        repeat(250) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    /** The next ACTION_VIEW the app started, or null. */
    private fun nextView(): Intent? {
        while (true) {
            // Activities that are not ACTION_VIEW are consumed and skipped; the result is null
            // once the queue is empty.
            val next = shadowOf(app).nextStartedActivity ?: return null
            if (next.action == Intent.ACTION_VIEW) return next
        }
    }

    /** The order behind the checkout page that was opened. */
    private fun openedOrder(): Map<String, Any?> {
        val url = nextView()!!.dataString!!
        // The document id is the last path segment of the checkout URL.
        val order = result(FirebaseFirestore.getInstance().collection("orders").document(url.substringAfterLast('/')).get())
        assertEquals(url, order.getString("checkoutUrl"))
        // Picks the four fields the tests compare; a missing field maps to null.
        return listOf("amount", "packageType", "email", "status").associateWith { order.get(it) }
    }

    private fun <T> result(task: Task<T>): T {
        idle()
        // Task.getResult throws if the read has not completed after one idle.
        return task.result
    }

    private fun overlayWith(id: Int): View? =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
            .firstOrNull { it.findViewById<View>(id) != null && it.visibility == View.VISIBLE }
}
