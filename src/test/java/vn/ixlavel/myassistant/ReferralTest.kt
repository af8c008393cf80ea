/*
 * Tests for the referral dialog opened from Settings: it shows the stored code and a QR of the
 * store link, creates a code when none is stored, adds bonus chats for a friend's code, and
 * refuses blank, unknown or signed-out attempts. Each test signs in to Firebase with an e-mail
 * made unique by System.nanoTime, writes the Firestore documents it needs, and then opens Settings
 * and presses the referral button. Firestore and Auth tasks are read after one pass of the main
 * looper. idleUntil polls for replies that come from another thread. Signing out after each test
 * keeps the next one from starting with a user.
 */
package vn.ixlavel.myassistant

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 3 and 4 of issue 14: the referral dialog in Settings, against the Firestore and Functions stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ReferralTest {
    /**
     * User documents are keyed by e-mail, so each test's e-mail finds its own document.
     */
    private val users = FirebaseFirestore.getInstance().collection("users")

    @After
    fun signOut() = FirebaseAuth.getInstance().signOut()

    @Test
    fun dialogShowsTheStoredCodeWithItsQrAndSharesIt() {
        val email = signIn("owner")
        // The nanoTime suffix keeps the code unique among documents left by other tests.
        val code = "R" + System.nanoTime()
        result(users.document(email).set(mapOf("email" to email, "referralCode" to code)))
        val (settings, dialog) = openDialog()

        assertEquals(code, dialog.findViewById<TextView>(R.id.tvMyReferralCode).text.toString())
        val link = "https://play.google.com/store/apps/details?id=vn.ixlavel.myassistant&referrer=$code"
        // The QR bitmap is read back from the ImageView and decoded with ZXing. It must give the
        // store link carrying referrer=code.
        val qr = (dialog.findViewById<ImageView>(R.id.imgReferralQr).drawable as BitmapDrawable).bitmap
        // getPixels fills one ARGB int per pixel, row by row with a stride of width, which is the
        // layout RGBLuminanceSource takes.
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        assertEquals(link, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text)

        dialog.findViewById<View>(R.id.btnShareReferral).performClick()
        // Sharing starts a chooser. The shared text is the string resource filled with the code
        // and the link.
        val shared = shadowOf(settings).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(settings.getString(R.string.referral_share_text, code, link), shared.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun aCodeIsCreatedWhenNoneIsStored() {
        val email = signIn("new")
        val (_, dialog) = openDialog()
        // Opening the dialog wrote a new code to the user document, and the dialog shows that same
        // code.
        val created = result(users.document(email).get()).getString("referralCode")!!
        assertEquals(created, dialog.findViewById<TextView>(R.id.tvMyReferralCode).text.toString())
    }

    @Test
    fun applyingAFriendsCodeAddsTheBonus() {
        val friendCode = "F" + System.nanoTime()
        // The friend's document holds only a referral code, so lookup must go by the code field.
        result(users.document("friend-$friendCode@mail.example").set(mapOf("referralCode" to friendCode)))
        // The test's own call gives the bonus; the backend stand-in gives no chats by itself.
        result(FirebaseFirestore.getInstance().collection("configs").document("referral").set(mapOf("bonusChats" to 10L)))
        val email = signIn("invitee")
        // The invitee starts with 5 chats. Adding the bonus of 10 gives 15 in both the cached
        // quota and Firestore.
        result(users.document(email).set(mapOf("referralCode" to "I" + System.nanoTime(), "chat_balance" to 5L)))
        val (settings, dialog) = openDialog()

        // The spaces around the code are trimmed before lookup.
        dialog.findViewById<EditText>(R.id.etReferralCode).setText(" $friendCode ")
        dialog.findViewById<View>(R.id.btnApplyReferral).performClick()
        idle()
        assertEquals(settings.getString(R.string.referral_apply_success, 10), ShadowToast.getTextOfLatestToast())
        assertEquals(15, ChatQuotaHelper.cachedQuota!!.second!!.balance)
        assertEquals(15L, result(users.document(email).get()).getLong("chat_balance"))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun emptyUnknownOrUnsignedIsRefused() {
        val email = signIn("refused")
        result(users.document(email).set(mapOf("referralCode" to "S" + System.nanoTime())))
        val (settings, dialog) = openDialog()
        val field = dialog.findViewById<EditText>(R.id.etReferralCode)
        val apply = dialog.findViewById<View>(R.id.btnApplyReferral)

        // A blank code is refused before any remote call, so the toast shows without idling.
        field.setText("  ")
        apply.performClick()
        assertEquals(settings.getString(R.string.referral_code_empty), ShadowToast.getTextOfLatestToast())

        field.setText("NO-SUCH-CODE")
        apply.performClick()
        idle()
        // For an unknown code the button is enabled again, the dialog stays open, and no
        // chat_balance field is written.
        assertEquals("Mã giới thiệu không tồn tại", ShadowToast.getTextOfLatestToast())
        assertTrue(apply.isEnabled && dialog.isShowing)
        assertNull(result(users.document(email).get()).getLong("chat_balance"))

        FirebaseAuth.getInstance().signOut()
        apply.performClick()
        // After sign-out the refusal is waited for until the button is enabled again.
        idleUntil { apply.isEnabled }
        assertEquals(settings.getString(R.string.referral_login_required), ShadowToast.getTextOfLatestToast())
        assertTrue(apply.isEnabled)

        // Clearing toasts ensures the next one read comes from this click. Opening the dialog
        // while signed out is refused as well.
        ShadowToast.reset()
        settings.findViewById<View>(R.id.btnReferral).performClick()
        assertEquals(settings.getString(R.string.referral_login_required), ShadowToast.getTextOfLatestToast())
    }

    private fun signIn(name: String): String {
        val email = "$name-${System.nanoTime()}@mail.example"
        // The e-mail is passed as the ID token of the Google credential.
        result(FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(email, null)))
        return email
    }

    /**
     * Builds Settings, presses the referral button, and idles so the code is loaded before the
     * latest dialog is returned.
     */
    private fun openDialog(): Pair<SettingsActivity, Dialog> {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.btnReferral).performClick()
        idle()
        return settings to ShadowDialog.getLatestDialog()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Silent Google sign-in answers from Play services' own thread: runs the main looper until [done] holds. */
    private fun idleUntil(done: () -> Boolean) {
        // Up to 250 rounds with 20 ms sleeps, about 5 s. On time-out it returns without failing,
        // and the caller's asserts report the problem.
        repeat(250) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    /**
     * One idle lets queued callbacks run. task.result throws if the task has not completed or has
     * failed.
     */
    private fun <T> result(task: Task<T>): T {
        idle()
        return task.result
    }
}
