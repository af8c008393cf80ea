package vn.ixlavel.myassistant.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps the stored preferences to the log file flag.
class CreateLogFileEnabledMap(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Nothing is read until collected, and each collector starts its own upstream collection.
        upstream.collect(CreateLogFileEnabledMapCollector(collector))
    }
}
