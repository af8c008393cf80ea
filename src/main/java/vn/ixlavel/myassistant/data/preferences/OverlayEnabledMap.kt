/*
 * Turns a stream of stored preferences into a stream of overlay flags by wrapping each downstream
 * collector in OverlayEnabledMapCollector.
 */
package vn.ixlavel.myassistant.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps the stored preferences to the overlay flag.
class OverlayEnabledMap(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each upstream snapshot yields exactly one flag, with no filtering or deduplication.
        upstream.collect(OverlayEnabledMapCollector(collector))
    }
}
