/*
 * Exposes upstream Preferences as the greetingEnabledKey Boolean, and each collect call starts its
 * own upstream collection through a new GreetingEnabledMapCollector, so collectors share no state.
 */
package vn.ixlavel.myassistant.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GreetingEnabledMap(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(GreetingEnabledMapCollector(collector))
    }
}
