/*
 * Sets the profile image key to the given path, replacing any earlier value.
 */
package vn.ixlavel.myassistant.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.profileImagePathEdit(imagePath: String) {
    this[UserPreferencesStore.Keys.profileImagePathKey] = imagePath
}
