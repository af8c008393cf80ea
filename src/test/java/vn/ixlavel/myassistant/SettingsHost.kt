package vn.ixlavel.myassistant

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.zbn
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the tests of the Settings area share: the host's part (Play services, the main looper). */
object SettingsHost {
    val app: MyApp get() = ApplicationProvider.getApplicationContext()
    val prefs get() = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /** Runs the main looper until [done] holds (background work included), or fails after 10 s. */
    fun settle(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * Lets work the test started on the main looper end: a DataStore edit runs its change on the
     * caller's thread, so one left queued at the end of a test would hold the store for the next.
     */
    fun drain() = repeat(20) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(25)
    }

    fun openSettings(intent: Intent = Intent(app, SettingsActivity::class.java)): SettingsActivity =
        Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get().also {
            shadowOf(Looper.getMainLooper()).idle()
        }

    /** Everything the app has started so far, in order. */
    fun startedActivities(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedActivity }.toList()

    fun startedServices(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedService }.toList()

    /** A Google account as Play services hands it after sign-in; its ID token names the e-mail. */
    fun googleAccount(email: String, name: String = "Người Thử"): GoogleSignInAccount =
        GoogleSignInAccount.zab("id-$email", email, email, name, name, "", null, Long.MAX_VALUE / 1000, "x", emptySet<com.google.android.gms.common.api.Scope>())

    /** Signed in to Google (Play services keeps the account) and to Firebase, or signed out of both. */
    fun signIn(email: String?) {
        FirebaseAuth.getInstance().signOut()
        zbn.zba(app).zbb()
        if (email == null) return
        zbn.zba(app).zbc(GoogleSignInOptions.DEFAULT_SIGN_IN, googleAccount(email))
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(email, null))
        settle { FirebaseAuth.getInstance().currentUser != null }
    }
}
