/*
 * Forwards profileImagePathKey from each Preferences snapshot and substitutes an empty string when
 * the key is absent, so each upstream emission produces exactly one downstream emission.
 */
package vn.ixlavel.myassistant.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ProfileImagePathMapCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[UserPreferencesStore.Keys.profileImagePathKey] ?: "")
    }
}
