/*
 * Tests for the Settings screen: the first-open permission and overlay setup, Google sign-in
 * through the consent dialog, sign-out, the default-assistant role request, privacy and terms
 * pages by language, the test tools shown only to one account, and moving legacy SharedPreferences
 * into DataStore. Before each test both Google and Firebase are signed out, and afterwards the
 * main looper is drained. Tests empty the started-activity or started-service queue just before an
 * action, so the read that follows holds only what that action started.
 */
package vn.ixlavel.myassistant

import android.Manifest
import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.datastore.preferences.core.edit
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowRoleManager
import org.robolectric.shadows.ShadowSettings
import vn.ixlavel.myassistant.SettingsHost.app
import vn.ixlavel.myassistant.SettingsHost.openSettings
import vn.ixlavel.myassistant.SettingsHost.prefs
import vn.ixlavel.myassistant.SettingsHost.settle
import vn.ixlavel.myassistant.SettingsHost.signIn
import vn.ixlavel.myassistant.SettingsHost.startedActivities
import vn.ixlavel.myassistant.SettingsHost.startedServices
import vn.ixlavel.myassistant.data.preferences.UserPreferencesStore.Keys
import vn.ixlavel.myassistant.data.preferences.dataStore

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @After
    fun drain() = SettingsHost.drain()

    /**
     * The five permissions the first open requests together. The grant result in the first test
     * has one entry for each.
     */
    private val allPermissions = arrayOf(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO,
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS,
    )

    /**
     * Blocks for one snapshot of the DataStore preferences.
     */
    private fun stored() = runBlocking { app.dataStore.data.first() }

    @Before
    fun signedOut() = signIn(null)

    @Test
    fun firstOpenAsksPermissionsThenSetsUpAndCloseEndsSetup() {
        val settings = openSettings()
        val request = shadowOf(settings).lastRequestedPermission
        // The first open asks for all permissions with request code 101.
        assertEquals(101, request.requestCode)
        assertEquals(allPermissions.toSet(), request.requestedPermissions.toSet())

        // Grants are set in the shadow before the result is delivered, so the activity's own
        // permission checks pass. It then asks for the overlay permission.
        shadowOf(app).grantPermissions(*allPermissions)
        settings.onRequestPermissionsResult(101, allPermissions, IntArray(5) { PackageManager.PERMISSION_GRANTED })
        val overlayRequest = startedActivities().single { it.action == Settings.ACTION_MANAGE_OVERLAY_PERMISSION }
        // Overlay drawing is allowed before returning from that screen, so the result starts the
        // service with LAYOUT_TYPE "MIC".
        ShadowSettings.setCanDrawOverlays(true)
        startedServices()
        shadowOf(settings).receiveResult(overlayRequest, Activity.RESULT_OK, null)
        assertEquals("MIC", startedServices().single().getStringExtra("LAYOUT_TYPE"))
        settle { !settings.musicScanRunning }

        // Setup is not over yet: the screen refuses to close on its own.
        settings.finish()
        assertFalse(settings.isFinishing)
        settings.findViewById<Button>(R.id.btnClose).performClick()
        assertTrue(settings.isFinishing)
        assertFalse(AppVersionHelper.isFirstOpen(app))
        assertFalse(AppVersionHelper.isSetupInProgress(app))
    }

    /** Play services answers the sign-in intent; then the consent dialog shows. */
    private fun signInThroughGoogle(settings: SettingsActivity, email: String): AlertDialog {
        // When signed out the logout button carries the login hint and starts Google sign-in.
        val button = settings.findViewById<Button>(R.id.btnLogout)
        assertEquals(settings.getString(R.string.chat_quota_login_hint), button.text)
        startedActivities()
        button.performClick()
        // Other started requests are skipped. The one with the activity's sign-in request code is
        // answered.
        val signInIntent = generateSequence { shadowOf(settings).nextStartedActivityForResult }
            .first { it.requestCode == settings.signInRequestCode }
        // The account is put in the result under the "googleSignInAccount" extra, as Play services
        // returns it.
        val result = Intent().putExtra("googleSignInAccount", SettingsHost.googleAccount(email, "Chị Thử"))
        shadowOf(settings).receiveResult(signInIntent.intent, Activity.RESULT_OK, result)
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun signInWithGoogleEndsSignedInWithTheUserStored() {
        // A unique e-mail keeps the Firestore user document new for this run.
        val email = "thu.${System.nanoTime()}@mail.example"
        val settings = openSettings()
        signInThroughGoogle(settings, email).findViewById<Button>(R.id.btnPrivacyAgree)!!.performClick()

        val doc = FirebaseFirestore.getInstance().collection("users").document(email)
        var user: DocumentSnapshot? = null
        // Each round issues a fresh get. The wait ends once the document holds both referralCode
        // and device_model, which are written asynchronously.
        settle {
            doc.get().addOnSuccessListener { user = it }
            user?.contains("referralCode") == true && user?.contains("device_model") == true
        }
        assertEquals(email, FirebaseAuth.getInstance().currentUser!!.email)
        assertEquals(email, prefs.getString("USER_EMAIL", null))
        assertEquals(email, user!!.getString("email"))
        assertTrue(user!!.getString("signup_time")!!.isNotBlank())
        assertEquals("Chị Thử", settings.findViewById<TextView>(R.id.accountName).text.toString())
        assertEquals(settings.getString(R.string.exit), settings.findViewById<Button>(R.id.btnLogout).text)
    }

    @Test
    fun declinedConsentLeavesSignedOut() {
        val settings = openSettings()
        // Declining consent leaves no Firebase user and no stored e-mail, and closes Settings.
        signInThroughGoogle(settings, "tu.choi@mail.example").findViewById<Button>(R.id.btnPrivacyDecline)!!.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(prefs.getString("USER_EMAIL", null))
        assertTrue(settings.isFinishing)
    }

    @Test
    fun signOutEndsSignedOut() {
        signIn("ra.ve@mail.example")
        val settings = openSettings()
        assertEquals("Người Thử", settings.findViewById<TextView>(R.id.accountName).text.toString())
        settings.findViewById<Button>(R.id.btnLogout).performClick()
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.btnLogoutConfirm).performClick()
        // Sign-out is asynchronous. The wait ends when the account name is cleared.
        settle { settings.findViewById<TextView>(R.id.accountName).text.isEmpty() }
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(com.google.android.gms.auth.api.signin.GoogleSignIn.getLastSignedInAccount(app))
        assertEquals(settings.getString(R.string.chat_quota_login_hint), settings.findViewById<Button>(R.id.btnLogout).text)
    }

    @Test
    fun defaultAssistantRoleIsRequested() {
        // The assistant role is made available but not held, so Settings asks for it.
        val roles = Shadow.extract<ShadowRoleManager>(app.getSystemService(RoleManager::class.java))
        roles.addAvailableRole(RoleManager.ROLE_ASSISTANT)
        val settings = openSettings()
        val button = settings.findViewById<Button>(R.id.btnSetDefaultAssistant)
        assertEquals(settings.getString(R.string.btn_default_assistant_set), button.text)
        // Asked once by itself, then by the button.
        assertEquals(1, generateSequence { shadowOf(settings).nextStartedActivityForResult }.count { it.requestCode == 9901 })
        button.performClick()
        val request = shadowOf(settings).nextStartedActivityForResult
        assertEquals(9901, request.requestCode)
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.action)

        // Holding the role before the result arrives switches the button to its active label.
        roles.addHeldRole(RoleManager.ROLE_ASSISTANT)
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertEquals(settings.getString(R.string.btn_default_assistant_active), button.text)
    }

    @Test
    fun privacyAndTermsOpenThePageOfTheLanguage() {
        val settings = openSettings()
        // Empties the queue, presses the button, and returns the URL of the view intent it
        // started.
        fun page(button: Int): String {
            startedActivities()
            settings.findViewById<View>(button).performClick()
            return startedActivities().single { it.action == Intent.ACTION_VIEW }.data.toString()
        }
        // The language is reset to "vi" in finally, so later tests see Vietnamese pages even if an
        // assert fails.
        try {
            runBlocking { AppLocaleManager.setAppLanguage(app, "vi") }
            assertTrue(page(R.id.btnPrivacy).endsWith("/privacy.html"))
            runBlocking { AppLocaleManager.setAppLanguage(app, "en") }
            assertTrue(page(R.id.btnTerms).endsWith("/terms-en.html"))
        } finally {
            runBlocking { AppLocaleManager.setAppLanguage(app, "vi") }
        }
    }

    @Test
    fun testToolsShowOnlyForTheDebugAccount() {
        // With no one signed in the test tools stay hidden.
        assertEquals(View.GONE, openSettings().findViewById<View>(R.id.btnTestVoiceCommand).visibility)
        signIn("debug.user@mail.example")
        val settings = openSettings()
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.btnTestVoiceCommand).visibility)

        settings.findViewById<View>(R.id.btnTestVoiceCommand).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        findEditText(dialog.window!!.decorView).setText("mở nhạc")
        startedServices()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The typed command reaches the started service as EXTRA_SIMULATE_VOICE_COMMAND.
        assertEquals("mở nhạc", startedServices().single().getStringExtra("vn.ixlavel.myassistant.EXTRA_SIMULATE_VOICE_COMMAND"))

        settings.findViewById<View>(R.id.btnTestVolumeSolution1).performClick()
        val tts = VolumeTestSpeech.get(app).tts
        // The test itself reports TextToSpeech init success. It then waits until the first volume
        // test text has been spoken.
        shadowOf(tts).onInitListener.onInit(android.speech.tts.TextToSpeech.SUCCESS)
        settle { shadowOf(tts).lastSpokenText == settings.getString(R.string.volume_test_solution_1) }
    }

    /**
     * Depth-first search. runCatching turns a branch without an EditText into null, and
     * firstNotNullOf throws when no child has one, which fails the caller's search.
     */
    private fun findEditText(view: View): EditText = when (view) {
        is EditText -> view
        is android.view.ViewGroup -> (0 until view.childCount).map { view.getChildAt(it) }
            .firstNotNullOf { runCatching { findEditText(it) }.getOrNull() }
        else -> error("no EditText")
    }

    @Test
    fun legacyPreferencesAreMovedIntoTheStoreAtStart() {
        // Clearing the store removes the migrated flag, so the start code migrates again.
        runBlocking { app.dataStore.edit { it.clear() } }
        prefs.edit().putBoolean("GREETING_ENABLED", false).putString("WELCOME_MESSAGE", "Chào sếp")
            .putBoolean("OVERLAY_ENABLED", false).putString("MAP_DEFAULT", "com.waze").commit()
        // Re-runs the application's start code, which copies the app_prefs values into the store.
        app.onCreate()
        settle { stored()[Keys.migratedFromLegacyKey] == true }
        assertEquals(false, stored()[Keys.greetingEnabledKey])
        assertEquals("Chào sếp", stored()[Keys.welcomeMessageKey])
        assertEquals(false, stored()[Keys.overlayEnabledKey])
        assertEquals("com.waze", stored()[Keys.mapDefaultKey])
        // The pronoun was never set in the legacy preferences, so it stays absent after migration.
        assertNull(stored()[Keys.pronounKey])
    }
}
