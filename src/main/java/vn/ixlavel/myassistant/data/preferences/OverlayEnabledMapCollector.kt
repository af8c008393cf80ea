package vn.ixlavel.myassistant.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

// Emits the overlay flag, which is on when it was never stored.
class OverlayEnabledMapCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(preferences: Preferences) {
        // Emits once per upstream snapshot, even when this flag has not changed.
        downstream.emit(preferences[UserPreferencesStore.Keys.overlayEnabledKey] ?: true)
    }
}
