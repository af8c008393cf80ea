/*
 * Checks how PaymentResultActivity handles the app's payment return links. Each check builds a
 * view intent, launches the activity through Robolectric and drains the main looper. It then reads
 * the latest toast, the quota cached in ChatQuotaHelper and the broadcasts the app sent. The first
 * test seeds the cache before each open: a null cache afterwards shows the link cleared it, and a
 * kept balance shows it did not. The second test runs several links through the same helper and
 * compares only the toast.
 */
package vn.ixlavel.myassistant

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Job 2 of issue 14: coming back from the checkout page by the app's deep link. */
@RunWith(RobolectricTestRunner::class)
class PaymentResultTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun successLinkBroadcastsTheQuotaChangeAndCancelDoesNot() {
        val success = deepLink("vn.ixlavel.myassistant://payment/success?orderCode=17")
        // Resolving through the package manager shows that the manifest routes this link to
        // PaymentResultActivity, instead of the activity being started by class name.
        assertEquals(PaymentResultActivity::class.java.name,
            app.packageManager.resolveActivity(success, 0)!!.activityInfo.name)
        // The cache needs a non-null value so that the null checked below proves the success link
        // cleared it; the first number is the balance read back later.
        ChatQuotaHelper.cachedQuota = 0L to ChatQuotaInfo(3, false, false)

        // True means the activity finished itself after handling the link.
        assertTrue(open(success))
        assertEquals(app.getString(R.string.payos_payment_success), ShadowToast.getTextOfLatestToast())
        assertNull(ChatQuotaHelper.cachedQuota)
        val sent = paymentBroadcasts()
        // The order is part of the rule: the quota change is announced before the payment success.
        assertEquals(listOf("vn.ixlavel.myassistant.action.CHAT_QUOTA_CHANGED", "vn.ixlavel.myassistant.action.PAYMENT_SUCCESS"),
            sent.map { it.action })
        // The success broadcast carries the same text as the toast.
        assertEquals(app.getString(R.string.payos_payment_success), sent[1].getStringExtra("extra_payment_message"))

        // The cache is seeded again so the cancel link can be shown to leave it alone.
        ChatQuotaHelper.cachedQuota = 0L to ChatQuotaInfo(3, false, false)
        assertTrue(open(deepLink("vn.ixlavel.myassistant://payment/cancel?orderCode=18")))
        assertEquals(app.getString(R.string.payos_payment_cancelled), ShadowToast.getTextOfLatestToast())
        // The shadow keeps every broadcast sent during the test, so a count still at two means the
        // cancel link added none.
        assertEquals(2, paymentBroadcasts().size)
        // The balance of 3 seeded above survives, so cancelling did not invalidate the quota.
        assertEquals(3, ChatQuotaHelper.cachedQuota!!.second!!.balance)
    }

    /** A status query of success or cancel wins over the path; anything else reads the path, then is unknown. */
    @Test
    fun returnLinkParsing() {
        // Example: "payment/cancel?status=PAID" has a status that is neither success nor cancel,
        // so the path decides and the result is cancelled. "payment/return?status=PAID" matches
        // neither, so it is unknown. Uppercase SUCCESS and lowercase cancel are both accepted.
        val expected = mapOf(
            "vn.ixlavel.myassistant://payment/return?status=SUCCESS" to R.string.payos_payment_success,
            "vn.ixlavel.myassistant://payment/success?status=cancel" to R.string.payos_payment_cancelled,
            "vn.ixlavel.myassistant://payment/cancel?status=PAID&code=00" to R.string.payos_payment_cancelled,
            "vn.ixlavel.myassistant://payment/return?status=PAID&code=00&cancel=false" to R.string.payos_payment_unknown,
            null to R.string.payos_payment_unknown,
        )
        // Each entry opens a fresh activity, and the link is the assertion message, so a failure
        // names the link.
        for ((link, message) in expected) {
            open(deepLink(link))
            assertEquals(link, app.getString(message), ShadowToast.getTextOfLatestToast())
        }
    }

    /**
     * Keeps only broadcasts whose action has the app's own prefix, out of all those the shadow
     * application recorded.
     */
    private fun paymentBroadcasts() = shadowOf(app).broadcastIntents.filter { it.action!!.startsWith("vn.ixlavel.myassistant.action.") }

    /**
     * ACTION_VIEW with CATEGORY_BROWSABLE is what a browser sends for a link. The package limits
     * resolution to this app, and a null link leaves the intent without data.
     */
    private fun deepLink(link: String?) = Intent(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE)
        .setData(link?.let { Uri.parse(it) }).setPackage(app.packageName)

    /** Opens the activity as the link would, and answers whether it finished by itself. */
    private fun open(intent: Intent): Boolean {
        // setup() takes the activity through create, start and resume with the link as its intent.
        val activity = Robolectric.buildActivity(PaymentResultActivity::class.java, intent).setup().get()
        // Runs work posted to the main looper, so the toast and any finish request have happened
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.isFinishing
    }
}
