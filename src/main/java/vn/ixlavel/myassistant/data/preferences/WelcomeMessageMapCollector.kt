/*
 * Emits the welcomeMessageKey value for each Preferences snapshot, and when the key is unset it
 * falls back to the R.string.welcome_message_text resource from the store's context.
 */
package vn.ixlavel.myassistant.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import vn.ixlavel.myassistant.R

class WelcomeMessageMapCollector(
    private val downstream: FlowCollector<String>,
    private val store: UserPreferencesStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A stored value always wins over the resource, even an empty one, and the resource is
        // fetched anew on every emission that lacks the key.
        val message =
            value[UserPreferencesStore.Keys.welcomeMessageKey]
                ?: store.context.getString(R.string.welcome_message_text)
        downstream.emit(message)
    }
}
