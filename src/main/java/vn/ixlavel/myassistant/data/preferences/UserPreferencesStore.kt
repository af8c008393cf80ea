/*
 * Stores the assistant's user settings in a Jetpack DataStore and mirrors each write into the
 * legacy AppPreferences store. Callers observe settings through the flows, which re-emit on every
 * change and fall back to fixed defaults for keys never written. migrateFromLegacyIfNeeded copies
 * the old values in once, guarded by a flag. loadIntoGlobalData and two of the setters keep
 * GlobalData's profile image path and default map in step with the stored values.
 */
package vn.ixlavel.myassistant.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import vn.ixlavel.myassistant.AppPreferences
import vn.ixlavel.myassistant.GlobalData
import vn.ixlavel.myassistant.R

/**
 * The delegate keeps one DataStore instance for the "user_preference" file however many
 * UserPreferencesStore objects are built, since DataStore allows only one active instance per
 * file.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "user_preference")

/**
 * Each setter edits DataStore first and only then writes the legacy copy. If the edit throws, the
 * legacy store is left unchanged.
 */
class UserPreferencesStore(val context: Context) {

    // Define keys for the data we want to store
    object Keys {
        /**
         * These name strings are the on-disk identifiers, so renaming one makes stored values
         * unreachable and the flows fall back to their defaults.
         */
        val greetingEnabledKey = booleanPreferencesKey("GREETING_ENABLED")
        val welcomeMessageKey = stringPreferencesKey("WELCOME_MESSAGE")
        val pronounKey = stringPreferencesKey("PRONOUN")
        val profileImagePathKey = stringPreferencesKey("PROFILE_IMAGE_PATH")
        val mapDefaultKey = stringPreferencesKey("MAP_DEFAULT")
        val autoOpenMapOnStartKey = booleanPreferencesKey("AUTO_OPEN_MAP_ON_START")
        val overlayEnabledKey = booleanPreferencesKey("OVERLAY_ENABLED")
        val createLogFileEnabledKey = booleanPreferencesKey("CREATE_LOG_FILE_ENABLED")
        val videoWarningKey = booleanPreferencesKey("VIDEO_WARNING")
        val welcomeWaitAudioReadyKey = booleanPreferencesKey("WELCOME_WAIT_AUDIO_READY")
        /**
         * Set in the same edit as the migrated values, so a completed migration is never repeated.
         */
        val migratedFromLegacyKey = booleanPreferencesKey("MIGRATED_FROM_LEGACY")
        val appLanguageKey = stringPreferencesKey("APP_LANGUAGE")
    }

    // Defaults to true when the key has never been written, for example on a fresh install before
    // any migration.
    val greetingEnabledFlow = context.dataStore.data
        .map { preferences ->
            preferences[Keys.greetingEnabledKey] ?: true
        }

    // The fallback is a string resource, so an unset message follows the device locale while a
    // saved one does not.
    val welcomeMessageFlow = context.dataStore.data.map { preferences ->
        preferences[Keys.welcomeMessageKey] ?: context.getString(R.string.welcome_message_text)
    }

    val pronounFlow = context.dataStore.data.map { preferences ->
        preferences[Keys.pronounKey] ?: context.getString(R.string.pronoun)
    }

    // An empty string stands in for an unset path, so consumers must treat "" as absent rather
    // than expect null.
    val profileImagePathFlow = context.dataStore.data.map { p ->
        p[Keys.profileImagePathKey] ?: ""
    }

    val mapDefaultFlow = context.dataStore.data.map { p ->
        p[Keys.mapDefaultKey] ?: ""
    }

    val autoOpenMapOnStartFlow = context.dataStore.data.map { p ->
        p[Keys.autoOpenMapOnStartKey] ?: false
    }

    // Overlay and video warning also default to true, while auto-open, log file and wait-for-audio
    // default to false.
    val overlayEnabledFlow = context.dataStore.data.map { p ->
        p[Keys.overlayEnabledKey] ?: true
    }

    val createLogFileEnabledFlow = context.dataStore.data.map { p ->
        p[Keys.createLogFileEnabledKey] ?: false
    }

    val videoWarningFlow = context.dataStore.data.map { p ->
        p[Keys.videoWarningKey] ?: true
    }

    val welcomeWaitAudioReadyFlow = context.dataStore.data.map { p ->
        p[Keys.welcomeWaitAudioReadyKey] ?: false
    }

    suspend fun getAppLanguage(): String {
        // Reads a single snapshot and returns it, unlike the flows, so later changes are not seen
        // by the caller.
        return context.dataStore.data.first().let { prefs ->
            prefs[Keys.appLanguageKey] ?: "vi"
        }
    }

    suspend fun getMapDefault(): String {
        return context.dataStore.data.first().let { p ->
            p[Keys.mapDefaultKey] ?: ""
        }
    }

    fun getAppPreferences(): AppPreferences {
        // Builds a new AppPreferences on every call and keeps no shared instance.
        return AppPreferences(context)
    }

    suspend fun loadIntoGlobalData() {
        // One snapshot is used for every key, so all copied values come from the same consistent
        // state.
        val first = context.dataStore.data.first()
        // Greeting, welcome message and pronoun are read but not copied into GlobalData
        val greetingEnabled = first[Keys.greetingEnabledKey] ?: true
        val welcomeMessage = first[Keys.welcomeMessageKey] ?: context.getString(R.string.welcome_message_text)
        val pronoun = first[Keys.pronounKey] ?: context.getString(R.string.pronoun)
        // Only these two values reach GlobalData. setProfileImagePath and setMapDefault update the
        // same fields so they stay current after this load.
        GlobalData.profileImagePath = first[Keys.profileImagePathKey] ?: ""
        GlobalData.mapDefault = first[Keys.mapDefaultKey] ?: ""
    }

    suspend fun migrateFromLegacyIfNeeded(appPreferences: AppPreferences) {
        val currentPreferences = context.dataStore.data.first()
        // A missing flag counts as not migrated, so the first call on a fresh store always runs
        // the copy.
        if (currentPreferences[Keys.migratedFromLegacyKey] == true) return

        context.dataStore.edit { preferences ->
            appPreferences.read(AppPreferences.GREETING_ENABLED_KEY, false)?.let { value: String -> preferences[Keys.greetingEnabledKey] = value == "true" }
            // Legacy values overwrite anything already in DataStore, because the migration runs
            // before the flag is set.
            appPreferences.read(AppPreferences.WELCOME_MESSAGE_KEY, "")?.let { preferences[Keys.welcomeMessageKey] = it }
            appPreferences.read(AppPreferences.PRONOUN_KEY, "")?.let { preferences[Keys.pronounKey] = it }
            appPreferences.read(AppPreferences.PROFILE_IMAGE_PATH_KEY, "")?.let { preferences[Keys.profileImagePathKey] = it }
            appPreferences.read(AppPreferences.MAP_DEFAULT_KEY, "")?.let { preferences[Keys.mapDefaultKey] = it }
            appPreferences.read(AppPreferences.AUTO_OPEN_MAP_ON_START_KEY, false)?.let { value: String -> preferences[Keys.autoOpenMapOnStartKey] = value == "true" }
            appPreferences.read(AppPreferences.OVERLAY_SCREEN_ENABLED_KEY, false)?.let { value: String -> preferences[Keys.overlayEnabledKey] = value == "true" }
            appPreferences.read(AppPreferences.CREATE_LOG_FILE_ENABLED_KEY, false)?.let { value: String -> preferences[Keys.createLogFileEnabledKey] = value == "true" }
            appPreferences.read(AppPreferences.VIDEO_WARNING_KEY, true)?.let { value: String -> preferences[Keys.videoWarningKey] = value == "true" }
            appPreferences.read(AppPreferences.WELCOME_WAIT_AUDIO_READY_KEY, false)?.let { value: String -> preferences[Keys.welcomeWaitAudioReadyKey] = value == "true" }
            // Written inside the same edit block, so the copied values and the flag are committed
            // together or not at all.
            preferences[Keys.migratedFromLegacyKey] = true
        }
    }

    suspend fun setAppLanguage(language: String) {
        // The language is not mirrored to the legacy store or migrated, so DataStore is its only
        // source.
        context.dataStore.edit { preferences ->
            preferences[Keys.appLanguageKey] = language
        }
    }

    suspend fun setAutoOpenMapOnStart(enabled: Boolean) {
        context.dataStore.edit { p ->
            p[Keys.autoOpenMapOnStartKey] = enabled
        }
        // The legacy key string matches the DataStore key name.
        getAppPreferences().saveBoolean("AUTO_OPEN_MAP_ON_START", enabled)
    }

    suspend fun setCreateLogFileEnabled(enabled: Boolean) {
        context.dataStore.edit { p ->
            p[Keys.createLogFileEnabledKey] = enabled
        }
        getAppPreferences().saveBoolean("CREATE_LOG_FILE_ENABLED", enabled)
    }

    suspend fun setGreetingEnabled(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[Keys.greetingEnabledKey] = enabled
        }
        getAppPreferences().saveBoolean("GREETING_ENABLED", enabled)
    }

    suspend fun setMapDefault(mapDefault: String) {
        context.dataStore.edit { p ->
            p[Keys.mapDefaultKey] = mapDefault
        }
        getAppPreferences().saveString("MAP_DEFAULT", mapDefault)
        // Updated last, after both persistent stores have been written.
        GlobalData.mapDefault = mapDefault
    }

    suspend fun setOverlayEnabled(enabled: Boolean) {
        context.dataStore.edit { p ->
            p[Keys.overlayEnabledKey] = enabled
        }
        // The legacy name here is the DataStore key name "OVERLAY_ENABLED".
        getAppPreferences().saveBoolean("OVERLAY_ENABLED", enabled)
    }

    suspend fun setProfileImagePath(imagePath: String) {
        context.dataStore.edit { p ->
            p[Keys.profileImagePathKey] = imagePath
        }
        getAppPreferences().saveString("PROFILE_IMAGE_PATH", imagePath)
        // Keeps GlobalData consistent with what loadIntoGlobalData would read on the next start.
        GlobalData.profileImagePath = imagePath
    }

    suspend fun setPronoun(pronoun: String) {
        context.dataStore.edit { preferences ->
            preferences[Keys.pronounKey] = pronoun
        }
        getAppPreferences().saveString("PRONOUN", pronoun)
    }

    suspend fun setVideoWarning(enabled: Boolean) {
        context.dataStore.edit { p ->
            p[Keys.videoWarningKey] = enabled
        }
        getAppPreferences().saveBoolean("VIDEO_WARNING", enabled)
    }

    suspend fun setWelcomeMessage(message: String) {
        context.dataStore.edit { preferences ->
            preferences[Keys.welcomeMessageKey] = message
        }
        getAppPreferences().saveString("WELCOME_MESSAGE", message)
    }

    suspend fun setWelcomeWaitAudioReady(waitForAudio: Boolean) {
        context.dataStore.edit { p ->
            p[Keys.welcomeWaitAudioReadyKey] = waitForAudio
        }
        // The parameter name differs, but it writes the same WELCOME_WAIT_AUDIO_READY setting in
        // both stores.
        getAppPreferences().saveBoolean("WELCOME_WAIT_AUDIO_READY", waitForAudio)
    }
}
