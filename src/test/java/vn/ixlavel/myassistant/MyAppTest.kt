/*
 * Checks what MyApp sets up when it is created: the crash handler, the static instance, Firebase
 * and the stored version code. It also checks that legacy preferences are migrated into the
 * DataStore. The migration happens off the test thread, so the test polls the DataStore up to 100
 * times, 50 ms apart, before asserting. Finally it idles the main looper 21 seconds so the delayed
 * start-up work also runs.
 */
package vn.ixlavel.myassistant

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.ixlavel.myassistant.data.preferences.UserPreferencesStore
import vn.ixlavel.myassistant.data.preferences.dataStore
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MyAppTest {

    @Test
    fun appStartsThroughOnCreate() {
        val app = ApplicationProvider.getApplicationContext<MyApp>()

        assertSame(CrashHandler, Thread.getDefaultUncaughtExceptionHandler())
        assertSame(app, MyApp.instance)
        assertTrue(FirebaseApp.getApps(app).isNotEmpty())
        val prefs = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        assertEquals(46L, prefs.getLong("version_code", -1L))

        // The legacy preferences are migrated on the app scope, then the delayed work runs.
        val migrated = runBlocking {
            var done = false
            repeat(100) {
                // Once done is true, the || skips both the DataStore read and the sleep for the
                // remaining iterations.
                done = done || app.dataStore.data.first()[UserPreferencesStore.Keys.migratedFromLegacyKey] == true
                if (!done) Thread.sleep(50)
            }
            done
        }
        assertTrue(migrated)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
    }
}
