/*
 * Maps each preferences snapshot to the video warning flag, emitting true while the key is unset.
 */
package vn.ixlavel.myassistant.data.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun videoWarningFlow(data: Flow<Preferences>): Flow<Boolean> = data.map { prefs ->
    prefs[UserPreferencesStore.Keys.videoWarningKey] ?: true
}
