/*
 * Sets up the phone around the app for Robolectric tests: permissions, installed packages, a
 * speech recogniser service, the looper clock, text-to-speech and recognition results. Tests
 * usually call startAssistant, then say or hear to push results into the service's recogniser.
 * They move the main looper with idle and read the outcome through lastSpoken and nextActivity.
 * ContactsStandIn answers contacts queries from a static list, so setUp must run before the
 * service queries contacts. OverlayPermissionWindowManager refuses overlay windows while
 * Settings.canDrawOverlays is false.
 */
package vn.ixlavel.myassistant

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.ContactsContract
import android.provider.Settings
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerImpl
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowWindowManagerImpl
import vn.ixlavel.myassistant.data.local.DatabaseProvider
import vn.ixlavel.myassistant.data.local.AppDatabase
import vn.ixlavel.myassistant.data.repository.AddressRepository
import java.time.Duration

/** The phone around the app under Robolectric: permissions, installed apps, contacts, speech, the clock. */
object PhoneHost {
    /**
     * A getter, so each use fetches the application of the test now running.
     */
    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    fun grantVoice() = grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Moves the paused main looper's clock forward by ms and runs the tasks that fall due; 0 runs
     * only what is due now.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main looper (and lets background threads work) until [done] holds. */
    fun waitUntil(what: String, done: () -> Boolean) {
        // The deadline uses the wall clock, since background threads run in real time while the
        // looper's clock only moves when idled.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            // Each pass drains the looper before checking, so callbacks posted by background
            // threads run before done is read again.
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /** An installed app with a launcher activity (and [extra] activities). */
    fun install(pkg: String, vararg extra: String) {
        // Example: install("com.x") adds com.x/com.x.Main with a MAIN and LAUNCHER filter, so a
        // query for launchable apps finds it. Extra names are used as full class names.
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; name = pkg }
        })
        val main = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        extra.forEach { pm.addActivityIfNotPresent(ComponentName(pkg, it)) }
    }

    /** A speech recognition service, as Google's app provides on a phone. */
    fun installRecognizer() {
        val service = ComponentName("com.google.android.googlequicksearchbox", "Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        // A service with the recognition interface filter makes a query for speech recognition
        // services find one.
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /** The address book starts empty in this test's own files (its holders live per process). */
    fun freshAddressBook() {
        // Sets the static fields of these two classes that hold an AddressRepository or
        // AppDatabase to null, dropping instances built in an earlier test.
        for (holder in listOf(AddressRepository::class.java, DatabaseProvider::class.java)) {
            holder.declaredFields.filter {
                it.type == AddressRepository::class.java || it.type == AppDatabase::class.java
            }.forEach { it.isAccessible = true; it.set(null, null) }
        }
    }

    /**
     * Depth first, in child order. Example: a group holding a TextView "A" and a group with a
     * TextView "B" gives [A, B]. Null and non-text views give nothing.
     */
    fun texts(view: View?): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The assistant service as the app starts it, with its heavy part ready. */
    fun startAssistant(): OverlayService {
        installRecognizer()
        // Started with start id 1 and the "MIC" layout type, as the app does.
        val service = Robolectric.buildService(OverlayService::class.java, Intent().putExtra("LAYOUT_TYPE", "MIC"))
            .create().startCommand(0, 1).get()
        // Readiness comes from background work, so the looper is polled until isPlayerReady.
        waitUntil("assistant ready") { service.isPlayerReady }
        return service
    }

    /** The user taps the bubble and says [text]. */
    fun say(service: OverlayService, text: String) {
        // Clicking the mic overlay opens a listening session; the !! fails the test if that view
        // is absent.
        service.speechController.overlayViews["MIC"]!!.performClick()
        hear(service, text)
    }

    /** The open listening session recognises [text]. */
    fun hear(service: OverlayService, text: String) {
        // Idling first runs work the click posted, so a recogniser exists before results arrive.
        idle()
        val recognizer = shadowOf(service.speechManager.recognizer!!)
        // A single candidate under RESULTS_RECOGNITION, as the recogniser reports a heard phrase.
        recognizer.triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
        })
    }

    /** The phone's text-to-speech engine has bound and answers. */
    fun speechEngineReady() {
        val speech = Speech.getInstance(app)
        // Only an uninitialised engine is told it succeeded, so calling this twice does not
        // initialise it again.
        if (!speech.initialized) shadowOf(speech.tts!!).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    /**
     * Null when nothing has been spoken.
     */
    fun lastSpoken(): String? = shadowOf(Speech.getInstance(app).tts!!).lastSpokenText

    /**
     * Removes and returns the oldest started activity, or null when none is left.
     */
    fun nextActivity(): Intent? = shadowOf(app).nextStartedActivity
}

/** The phone's contacts: rows a test adds. */
class ContactsStandIn : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        // Without a projection, the name and number columns are used. Each cell is looked up by
        // column name, so a column missing from a row gives null.
        val columns = projection ?: arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER)
        return MatrixCursor(columns).apply {
            // Selection, arguments and sort order are ignored, so every query returns all rows and
            // any matching by name is done by the app.
            rows.forEach { row -> addRow(columns.map { row[it] }) }
        }
    }

    /**
     * The provider is read-only: writes change nothing and report no rows.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        /**
         * Static, so the rows are shared by every provider instance and kept between tests until
         * setUp clears them.
         */
        val rows = mutableListOf<Map<String, String>>()

        fun setUp(vararg contacts: Pair<String, String>) {
            rows.clear()
            contacts.forEach { (name, number) ->
                rows += mapOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME to name, ContactsContract.CommonDataKinds.Phone.NUMBER to number)
            }
            // Registers the provider under the contacts authority, so contacts queries through the
            // resolver reach these rows.
            Robolectric.setupContentProvider(ContactsStandIn::class.java, ContactsContract.AUTHORITY)
        }
    }
}

/** The phone's window manager: it refuses an overlay window while the app may not draw over other apps. */
@Implements(value = WindowManagerImpl::class, isInAndroidSdk = false)
class OverlayPermissionWindowManager : ShadowWindowManagerImpl() {
    @Implementation
    override fun addView(view: View, layoutParams: ViewGroup.LayoutParams) {
        // The window manager's LayoutParams carry the window type.
        val type = (layoutParams as WindowManager.LayoutParams).type
        // Only application overlay windows are checked; other types are added as usual.
        if (type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY && !Settings.canDrawOverlays(view.context)) {
            throw WindowManager.BadTokenException("Unable to add window -- permission denied for window type $type")
        }
        super.addView(view, layoutParams)
    }
}
