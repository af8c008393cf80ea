/*
 * Chooses the navigation provider for a command: the text is lowercased, combining accents are
 * stripped and the stroked d is replaced by hand because NFD does not decompose it. Any Google
 * Maps keyword then selects GOOGLE_MAPS, and every other command, including an empty one, selects
 * WAZE.
 */
package vn.ixlavel.myassistant

import java.text.Normalizer
import java.util.Locale
import java.util.regex.Pattern

object NavigationProviderParser {

    val GOOGLE_MAPS_KEYWORDS = listOf(
        "google maps",
        "google map",
        "g-map",
        "gmap",
        "google"
    )

    fun parse(command: String): NavigationProvider {
        val normalized = command.lowercase(Locale.ROOT)
            .normalize()
            .replace('\u0111', 'd')
            .replace('\u0110', 'D')

        // For example, "Mở Google Maps" normalizes to "mo google maps" and matches.
        val isGoogleMaps =
            GOOGLE_MAPS_KEYWORDS.any { normalized.contains(it, ignoreCase = false) }

        return if (isGoogleMaps) NavigationProvider.GOOGLE_MAPS else NavigationProvider.WAZE
    }

    private fun String.normalize(): String {
        val n = Normalizer.normalize(this, Normalizer.Form.NFD)
        return Pattern.compile("\\p{InCombiningDiacriticalMarks}+")
            .matcher(n)
            .replaceAll("")
    }
}
