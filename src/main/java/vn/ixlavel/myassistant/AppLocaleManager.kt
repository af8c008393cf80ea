/*
 * Reads and writes the app's language setting through UserPreferencesStore and applies it with
 * AppCompatDelegate. Both getters block the calling thread with runBlocking until the store
 * answers, so code that cannot suspend can call them. setAppLanguage suspends, saves the tag first
 * and then applies it as the application locale list.
 */
package vn.ixlavel.myassistant

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import kotlinx.coroutines.runBlocking
import vn.ixlavel.myassistant.data.preferences.UserPreferencesStore

object AppLocaleManager {
    /**
     * This is an exact, case-sensitive match, so "vi" or "EN" returns false.
     */
    fun isEnglishSelected(context: Context): Boolean = runBlocking {
        UserPreferencesStore(context.applicationContext).getAppLanguage()
    } == "en"

    /** The stored language tag ("vi" unless the user chose another), read before the app starts. */
    fun getStoredLanguageTag(context: Context): String = runBlocking {
        UserPreferencesStore(context.applicationContext).getAppLanguage()
    }

    suspend fun setAppLanguage(context: Context, tag: String) {
        val store = UserPreferencesStore(context.applicationContext)
        store.setAppLanguage(tag)
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(tag))
    }
}
