/*
 * Maps upstream Preferences to the welcome message text by passing the downstream collector and
 * the store to a new WelcomeMessageMapCollector, which uses the store's context for its default.
 */
package vn.ixlavel.myassistant.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WelcomeMessageMap(
    private val upstream: Flow<Preferences>,
    private val store: UserPreferencesStore,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(WelcomeMessageMapCollector(collector, store))
    }
}
