/*
 * Presents the user's settings to the settings screen as StateFlows read from
 * UserPreferencesStore, and writes changes back through the same store. Each flow is started in
 * viewModelScope when a collector appears. It keeps running for 5 seconds after the last collector
 * leaves, so a screen that resubscribes within that window reuses the running upstream. Setters
 * only launch writes and return at once; the new value reaches the UI when the store's flow emits
 * it.
 */
package vn.ixlavel.myassistant.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import vn.ixlavel.myassistant.AppPreferences
import vn.ixlavel.myassistant.data.preferences.UserPreferencesStore

class SettingsViewModel(application: Application) : AndroidViewModel(application) {

    private val preferencesStore = UserPreferencesStore(application)
    /**
     * Used only to pass the legacy settings source to the migration in init.
     */
    private val appPreferences = AppPreferences(application)

    /**
     * Collectors see the initial value true until the store's flow emits its first value.
     */
    val greetingEnabled = preferencesStore.greetingEnabledFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val videoWarning = preferencesStore.videoWarningFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val logFileEnabled = preferencesStore.createLogFileEnabledFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    val overlayEnabled = preferencesStore.overlayEnabledFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), true)
    val autoOpenMapOnStart = preferencesStore.autoOpenMapOnStartFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    /**
     * The text settings start as an empty string, which the UI sees before the stored value
     * arrives.
     */
    val welcomeMessage = preferencesStore.welcomeMessageFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")
    val pronoun = preferencesStore.pronounFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")
    val welcomeWaitAudioReady = preferencesStore.welcomeWaitAudioReadyFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    val mapDefault = preferencesStore.mapDefaultFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")
    val profileImagePath = preferencesStore.profileImagePathFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), "")

    /**
     * The migration is launched once per ViewModel instance and does not block construction.
     */
    init {
        viewModelScope.launch {
            preferencesStore.migrateFromLegacyIfNeeded(appPreferences)
        }
    }

    /**
     * Each setter starts a separate coroutine, so the call returns before the write finishes.
     */
    fun setGreetingEnabled(enabled: Boolean) {
        viewModelScope.launch { preferencesStore.setGreetingEnabled(enabled) }
    }

    fun setVideoWarning(enabled: Boolean) {
        viewModelScope.launch { preferencesStore.setVideoWarning(enabled) }
    }

    fun setCreateLogFileEnabled(enabled: Boolean) {
        viewModelScope.launch { preferencesStore.setCreateLogFileEnabled(enabled) }
    }

    fun setOverlayEnabled(enabled: Boolean) {
        viewModelScope.launch { preferencesStore.setOverlayEnabled(enabled) }
    }

    fun setAutoOpenMapOnStart(enabled: Boolean) {
        viewModelScope.launch { preferencesStore.setAutoOpenMapOnStart(enabled) }
    }

    fun setWelcomeMessage(value: String) {
        viewModelScope.launch { preferencesStore.setWelcomeMessage(value) }
    }

    fun setPronoun(value: String) {
        viewModelScope.launch { preferencesStore.setPronoun(value) }
    }

    fun setWelcomeWaitAudioReady(enabled: Boolean) {
        viewModelScope.launch { preferencesStore.setWelcomeWaitAudioReady(enabled) }
    }

    fun setMapDefault(value: String) {
        viewModelScope.launch { preferencesStore.setMapDefault(value) }
    }

    /**
     * A cleared scope cancels pending writes, because this launch is tied to viewModelScope like
     * the other setters.
     */
    fun setProfileImagePath(value: String) {
        viewModelScope.launch { preferencesStore.setProfileImagePath(value) }
    }
}
