/*
 * Maps upstream Preferences to the mapDefaultKey string by wrapping each collector in a new
 * MapDefaultMapCollector, so every collect call restarts the upstream collection.
 */
package vn.ixlavel.myassistant.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MapDefaultMap(
    private val upstream: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(MapDefaultMapCollector(collector))
    }
}
