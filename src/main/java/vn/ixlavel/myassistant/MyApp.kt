/*
 * Boots the application process by installing an uncaught-exception handler, applying the stored
 * locale, doing light work on the main thread, and handing slower work to a coroutine scope and
 * delayed main-thread callbacks. Preference migration starts at once in the background, the map
 * auto-open is posted for 12 seconds later, and heavy init is posted as a 20-second fallback. The
 * companion's atomic flag lets ensureHeavyInit run its body at most once, however many callers
 * reach it.
 */
package vn.ixlavel.myassistant

import android.annotation.SuppressLint
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.google.firebase.FirebaseApp
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vn.ixlavel.myassistant.audio.LoudnessScanCoordinator
import vn.ixlavel.myassistant.data.preferences.UserPreferencesStore
import vn.ixlavel.myassistant.data.repository.AddressRepository
import vn.ixlavel.myassistant.data.repository.MusicRepository

class MyApp : Application() {

    /** Scope toàn app cho async work. */
    private val appScope by lazy { CoroutineCrashHelper.instance.createAppScope(this) }

    override fun onCreate() {
        // Install CrashHandler đầu tiên
        val crashHandler = CrashHandler
        crashHandler.appContext = applicationContext
        // The previous default handler is read before the replacement is installed, so
        // CrashHandler keeps a reference to whatever handler was set before.
        crashHandler.defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(crashHandler)
        Log.d("CrashHandler", "CrashHandler installed")

        val languageCode = AppLocaleManager.getStoredLanguageTag(this)
        val setLocale = LocaleListCompat.forLanguageTags(languageCode)
        // Applied before super.onCreate and before any activity exists, so the first screen is
        // created in the stored language.
        AppCompatDelegate.setApplicationLocales(setLocale)
        super.onCreate()

        // Until this runs, the lateinit instance is unset, so ensureHeavyInit returns early and
        // applicationScope would throw UninitializedPropertyAccessException.
        instance = this
        val t0 = System.currentTimeMillis()

        FirebaseApp.initializeApp(this)
        Logger.initialize(applicationContext)
        AppVersionHelper.syncVersionCode(applicationContext)
        Logger.logMessage("BootTiming", "MyApp.onCreate start")
        
        // Dọn dẹp log cũ quá 30 ngày
        val resolver = Logger.appContext.contentResolver
        // 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms; the L suffix keeps the product in Long
        // arithmetic.
        val thirtyDaysAgo = System.currentTimeMillis() - (30L * 24 * 60 * 60 * 1000)
        val collection = android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            android.provider.MediaStore.Downloads._ID,
            android.provider.MediaStore.Downloads.DISPLAY_NAME,
            android.provider.MediaStore.Downloads.DATE_ADDED
        )
        val selection = "${android.provider.MediaStore.Downloads.DISPLAY_NAME} LIKE ?"
        val selectionArgs = arrayOf("MyAssistant_%.txt")
        
        // One try covers the query and every delete, so the first exception stops the scan and
        // leaves the remaining old files in place.
        try {
            resolver.query(collection, projection, selection, selectionArgs, null)?.use { cursor ->
                val idColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Downloads._ID)
                val dateColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Downloads.DATE_ADDED)
                val nameColumn = cursor.getColumnIndexOrThrow(android.provider.MediaStore.Downloads.DISPLAY_NAME)
                
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idColumn)
                    val dateAdded = cursor.getLong(dateColumn) // lưu ở dạng giây
                    val name = cursor.getString(nameColumn)
                    // DATE_ADDED is in seconds, so it is scaled to milliseconds before the
                    // comparison; for example, 2,000 s becomes 2,000,000 ms.
                    if (dateAdded * 1000L < thirtyDaysAgo) {
                        val deleteUri = android.content.ContentUris.withAppendedId(collection, id)
                        val deleted = resolver.delete(deleteUri, null, null)
                        android.util.Log.d("Logger", "Đã xóa log cũ: $name ($deleted dòng)")
                    }
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("Logger", "Lỗi khi xóa log cũ: ${e.message}", e)
        }

        appScope.launch {
            val legacyPrefs = AppPreferences(this@MyApp)
            val store = UserPreferencesStore(this@MyApp)
            // Migration runs before loading so that values copied from the legacy preferences are
            // included in what loadIntoGlobalData reads; onCreate does not wait for either step.
            store.migrateFromLegacyIfNeeded(legacyPrefs)
            store.loadIntoGlobalData()
            Logger.logMessage("BootTiming", "prefs migrated/loaded +${System.currentTimeMillis() - t0}ms")
        }

        // Fallback sau 20s: gọi ensureHeavyInit (CAS nên không duplicate).
        mainHandler.postDelayed({ ensureHeavyInit("boot-timeout-20s") }, 20_000)

        Logger.logMessage("BootTiming", "MyApp.onCreate light-done +${System.currentTimeMillis() - t0}ms")

        mainHandler.postDelayed({
            NavigationLauncher.autoOpenMapOnStart(this@MyApp)
        }, 12_000)
    }

    companion object {
        @SuppressLint("StaticFieldLeak") //ứng dụng quản lý payment Manager
        val paymentManager = PaymentManager()

        @SuppressLint("StaticFieldLeak")
        lateinit var instance: MyApp
        private val mainHandler = Handler(Looper.getMainLooper())
        /**
         * Never reset, so heavy init happens once per process and any later call only logs its
         * reason.
         */
        private val heavyInitStarted = AtomicBoolean(false)

        /** Scope toàn app (async work). */
        val applicationScope: CoroutineScope
            get() = instance.appScope

        /**
         * Idempotent heavy init (CAS).
         */
        fun ensureHeavyInit(reason: String) {
            if (!::instance.isInitialized) return
            if (!heavyInitStarted.compareAndSet(false, true)) {
                Logger.logMessage("BootTiming", "heavyInit already started (skip reason=$reason)")
                return
            }
            val t0 = System.currentTimeMillis()
            Logger.logMessage("BootTiming", "heavyInit BEGIN reason=$reason")

            // The track listing is queued to the main thread, while the update check below runs
            // right away on the caller's thread.
            mainHandler.post {
                val t = AudioListSource.getTracks()
                Logger.logMessage("BootTiming", "AudioListSource.init tracks=${t.size} +${System.currentTimeMillis() - t0}ms")
            }
            AppUpdateManager.checkOnStartup(instance)

            // The three steps run in order in one coroutine; an exception in any of them skips the
            // later ones and is only logged with its message.
            instance.appScope.launch {
                try {
                    // Khởi tạo Room
                    MusicRepository.getInstance(instance).ensureLibraryLoaded()
                    // Migrate address data từ SharedPreferences sang Room
                    AddressRepository.getInstance(instance).migrateFromPrefs()
                    LoudnessScanCoordinator.scheduleScan(instance, "MyApp.heavyInit/$reason", force = false)
                    Logger.logMessage("BootTiming", "Room+loudness scheduled +${System.currentTimeMillis() - t0}ms")
                } catch (e: Exception) {
                    Logger.logMessage("BootTiming", "Room/loudness error: ${e.message}")
                }
            }
        }

    }
}
