/*
 * Stores the flag under the video warning key, overwriting any earlier value.
 */
package vn.ixlavel.myassistant.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.videoWarningEdit(enabled: Boolean) {
    this[UserPreferencesStore.Keys.videoWarningKey] = enabled
}
