/*
 * Turns each Preferences value from the upstream flow into the Boolean stored under
 * autoOpenMapOnStartKey, starting a fresh upstream collection through a new
 * AutoOpenMapOnStartMapCollector on every collect call.
 */
package vn.ixlavel.myassistant.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AutoOpenMapOnStartMap(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AutoOpenMapOnStartMapCollector(collector))
    }
}
