/*
 * Reads autoOpenMapOnStartKey from each Preferences snapshot and forwards it, emitting false when
 * the key is absent and re-emitting unchanged values on every upstream update.
 */
package vn.ixlavel.myassistant.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AutoOpenMapOnStartMapCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[UserPreferencesStore.Keys.autoOpenMapOnStartKey] ?: false)
    }
}
