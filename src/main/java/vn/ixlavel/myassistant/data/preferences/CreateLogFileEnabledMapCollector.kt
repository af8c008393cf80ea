package vn.ixlavel.myassistant.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Emits the log file flag, which is off when it was never stored.
class CreateLogFileEnabledMapCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(preferences: Preferences) {
        // A stored false and a missing key both emit false, so downstream cannot tell them apart.
        downstream.emit(preferences[UserPreferencesStore.Keys.createLogFileEnabledKey] ?: false)
    }
}
