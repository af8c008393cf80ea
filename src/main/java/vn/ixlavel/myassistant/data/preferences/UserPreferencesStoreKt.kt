/*
 * Gives every Context a DataStore of Preferences through the preferencesDataStore property
 * delegate, where stored settings are read and edited.
 */
@file:JvmName("UserPreferencesStoreKt")

package vn.ixlavel.myassistant.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

val Context.userPreferencesDataStore: DataStore<Preferences> by preferencesDataStore(
    name = ""
)
