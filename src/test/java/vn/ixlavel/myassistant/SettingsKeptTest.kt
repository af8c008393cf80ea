/*
 * Checks that flipping the greeting switch on the settings screen writes the new value to both
 * SharedPreferences and the DataStore, and that a newly opened screen shows it. The test opens the
 * screen through SettingsHost, clicks the switch and waits for the key to appear. It then reads
 * both stores, finishes the activity and opens the screen again.
 */
package vn.ixlavel.myassistant

import androidx.appcompat.widget.SwitchCompat
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import vn.ixlavel.myassistant.SettingsHost.app
import vn.ixlavel.myassistant.SettingsHost.openSettings
import vn.ixlavel.myassistant.SettingsHost.prefs
import vn.ixlavel.myassistant.SettingsHost.settle
import vn.ixlavel.myassistant.data.preferences.UserPreferencesStore.Keys
import vn.ixlavel.myassistant.data.preferences.dataStore

/** Issue 13 job 1 (its own test class: the screen's first settings write in a fresh process). */
@RunWith(RobolectricTestRunner::class)
class SettingsKeptTest {
    @Test
    fun aSwitchIsKeptInBothStoresAndShownOnReopen() {
        val settings = openSettings()
        val greeting = settings.findViewById<SwitchCompat>(R.id.switchWelcome)
        assertTrue(greeting.isChecked)

        greeting.performClick()
        // settle polls until the key exists, so the two reads below don't run before the write has
        // landed.
        settle { prefs.contains("GREETING_ENABLED") }
        assertFalse(prefs.getBoolean("GREETING_ENABLED", true))
        assertFalse(runBlocking { app.dataStore.data.first()[Keys.greetingEnabledKey]!! })

        settings.finish()
        // The second openSettings builds a new activity, so its switch state can only come from
        // the stores.
        assertFalse(openSettings().findViewById<SwitchCompat>(R.id.switchWelcome).isChecked)
    }
}
