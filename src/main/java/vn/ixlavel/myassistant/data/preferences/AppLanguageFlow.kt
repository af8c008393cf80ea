/*
 * Maps each preferences snapshot to the app language, yielding "vi" whenever the key is absent.
 */
package vn.ixlavel.myassistant.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun appLanguageFlow(data: Flow<Preferences>): Flow<String> = data.map { prefs ->
    prefs[UserPreferencesStore.Keys.appLanguageKey] ?: "vi"
}
