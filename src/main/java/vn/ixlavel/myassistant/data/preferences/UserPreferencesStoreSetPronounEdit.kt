/*
 * Sets the pronoun key to the given string, replacing any earlier value.
 */
package vn.ixlavel.myassistant.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.pronounEdit(pronoun: String) {
    this[UserPreferencesStore.Keys.pronounKey] = pronoun
}
