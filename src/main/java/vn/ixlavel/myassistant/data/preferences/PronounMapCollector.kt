/*
 * Emits the pronounKey value for each Preferences snapshot, and when the key is unset it falls
 * back to the R.string.pronoun resource read through the store's context.
 */
package vn.ixlavel.myassistant.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import vn.ixlavel.myassistant.R

class PronounMapCollector(
    private val downstream: FlowCollector<String>,
    private val store: UserPreferencesStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The fallback string is read again on every emission that lacks the key, since this
        // collector never caches it.
        val pronoun =
            value[UserPreferencesStore.Keys.pronounKey]
                ?: store.context.getString(R.string.pronoun)
        downstream.emit(pronoun)
    }
}
