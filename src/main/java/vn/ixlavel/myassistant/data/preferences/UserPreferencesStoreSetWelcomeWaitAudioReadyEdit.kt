/*
 * Records the waitForAudio flag under welcomeWaitAudioReadyKey, replacing any previously stored
 * value.
 */
package vn.ixlavel.myassistant.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.welcomeWaitAudioReadyEdit(waitForAudio: Boolean) {
    this[UserPreferencesStore.Keys.welcomeWaitAudioReadyKey] = waitForAudio
}
