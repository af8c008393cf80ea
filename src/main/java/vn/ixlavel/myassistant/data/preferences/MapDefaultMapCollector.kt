/*
 * Emits the mapDefaultKey string for each Preferences snapshot, and a missing key yields an empty
 * string, which downstream receives exactly like a stored empty value.
 */
package vn.ixlavel.myassistant.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MapDefaultMapCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[UserPreferencesStore.Keys.mapDefaultKey] ?: "")
    }
}
