/*
 * Sets the welcome message key to the given text, overwriting earlier values.
 */
package vn.ixlavel.myassistant.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.welcomeMessageEdit(message: String) {
    this[UserPreferencesStore.Keys.welcomeMessageKey] = message
}
