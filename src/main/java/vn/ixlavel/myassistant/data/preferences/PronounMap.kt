/*
 * Maps upstream Preferences to the stored pronoun by handing the downstream collector and the
 * store to a new PronounMapCollector, which needs the store for its fallback text.
 */
package vn.ixlavel.myassistant.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PronounMap(
    private val upstream: Flow<Preferences>,
    private val store: UserPreferencesStore,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(PronounMapCollector(collector, store))
    }
}
