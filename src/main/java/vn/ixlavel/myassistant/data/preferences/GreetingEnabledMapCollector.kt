package vn.ixlavel.myassistant.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class GreetingEnabledMapCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key reads as true, as in UserPreferencesStore, and every upstream change
        // re-emits, even unchanged values.
        downstream.emit(value[UserPreferencesStore.Keys.greetingEnabledKey] ?: true)
    }
}
