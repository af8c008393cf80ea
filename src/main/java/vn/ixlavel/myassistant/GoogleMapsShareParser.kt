/*
 * Pulls a place name and latitude/longitude out of Google Maps share links and coordinate text.
 * shareUrlPattern locates a link inside shared text, and resolveRedirects expands a short link
 * into its final URL. parseCoordinates, extractPlaceName and parseDmsCoordinates then read that
 * text with regular expressions and do no network access. reverseGeocode separately turns a
 * coordinate pair into an address over HTTP. The only shared state is the precompiled patterns and
 * the app-name set, so the functions can be called in any order.
 */
package vn.ixlavel.myassistant

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import kotlin.text.Charsets
import org.json.JSONObject

object GoogleMapsShareParser {
    /**
     * Every field is nullable because a share may carry a name, an address or coordinates
     * independently of each other.
     */
    data class ParsedShare(
        val name: String?,
        val address: String?,
        val latitude: Double?,
        val longitude: Double?
    )

    // Matches full Google Maps URLs; stops at whitespace, ], ", ', <, >
    val shareUrlPattern = Regex(
        """(https?://(?:maps\.app\.goo\.gl|goo\.gl/maps|(?:www\.)?google\.[a-z.]+/maps|maps\.google\.[a-z.]+)[^\s\]"'<>]*)"""
    )

    // Known app names
    val knownAppNames = setOf("Maps", "Google Maps", "Google")

    // Coordinate-like "name" — not useful for display
    private val coordinatePattern = Regex("""^-?\d+(?:\.\d+)?,-?\d+(?:\.\d+)?$""")

    // DMS: 37°45'15.2"N 122°26'21.3"W
    fun dmsToDecimal(deg: Int, min: Int, sec: Double, dir: String): Double {
        /**
         * Example: 37°45'15.2" gives 37 + 45/60 + 15.2/3600 = 37.754222; only "S" or "W" negates
         * it, and any other direction string stays positive.
         */
        val v = deg.toDouble() + min / 60.0 + sec / 3600.0
        return if (dir == "S" || dir == "W") -v else v
    }

    fun parseCoordinates(url: String): Pair<Double, Double>? {
        // !3dLAT!4dLNG
        Regex("""!3d(-?\d+(?:\.\d+)?)!4d(-?\d+(?:\.\d+)?)""").find(url)?.let {
            // The return inside let leaves the whole function, so a pair that fails to parse
            // yields null rather than falling through to the later patterns.
            val lat = it.groupValues[1].toDoubleOrNull() ?: return null
            val lng = it.groupValues[2].toDoubleOrNull() ?: return null
            return Pair(lat, lng)
        }
        // @lat,lng
        Regex("""@(-?\d+(?:\.\d+)?),(-?\d+(?:\.\d+)?)""").find(url)?.let {
            val lat = it.groupValues[1].toDoubleOrNull() ?: return null
            val lng = it.groupValues[2].toDoubleOrNull() ?: return null
            return Pair(lat, lng)
        }
        // ?q=lat,lng or ?ll=lat,lng
        Regex("""[?&](?:q|ll)=(-?\d+(?:\.\d+)?),(-?\d+(?:\.\d+)?)""").find(url)?.let {
            val lat = it.groupValues[1].toDoubleOrNull() ?: return null
            val lng = it.groupValues[2].toDoubleOrNull() ?: return null
            return Pair(lat, lng)
        }
        // /place/lat,lng
        Regex("""/place/(-?\d+(?:\.\d+)?),(-?\d+(?:\.\d+)?)""").find(url)?.let {
            val lat = it.groupValues[1].toDoubleOrNull() ?: return null
            val lng = it.groupValues[2].toDoubleOrNull() ?: return null
            return Pair(lat, lng)
        }
        return null
    }

    fun extractPlaceName(url: String): String? {
        // Takes the segment after /maps/place/ or /maps/search/ up to the next /, @ or ?, turns +
        // into spaces, then percent-decodes it; a malformed % escape makes URLDecoder throw.
        val nameFromPath = Regex("""/maps/(?:place|search)/([^/@?]+)""").find(url)
            ?.groupValues?.getOrNull(1)
            ?.let { URLDecoder.decode(it.replace("+", " "), Charsets.UTF_8.name()).trim() }
        // A segment such as "10.77,106.70" is rejected as a name, but one containing a space after
        // the comma does not match coordinatePattern and is returned.
        if (!nameFromPath.isNullOrBlank() && !coordinatePattern.matches(nameFromPath)) {
            return nameFromPath
        }
        return null
    }

    // Parse DMS coordinates (37°45'15.2"N 122°26'21.3"W)
    fun parseDmsCoordinates(input: String): Pair<Double, Double>? {
        // Seconds may have a fraction and an optional closing quote, whitespace must separate
        // latitude from longitude, and find lets the pair sit anywhere in the input.
        val dmsPattern = Regex("""(\d+)°(\d+)'([\d.]+)"?([NS])\s+(\d+)°(\d+)'([\d.]+)"?([EW])""")
        val match = dmsPattern.find(input.trim()) ?: return null
        val (latD, latM, latS, latDir, lngD, lngM, lngS, lngDir) = match.destructured
        val lat = dmsToDecimal(latD.toInt(), latM.toInt(), latS.toDouble(), latDir)
        val lng = dmsToDecimal(lngD.toInt(), lngM.toInt(), lngS.toDouble(), lngDir)
        return Pair(lat, lng)
    }

    // Follow up to 10 HTTP redirects using HttpURLConnection.
    fun resolveRedirects(url: String): String {
        var current = url.trim()
        // Each hop opens a fresh connection with automatic redirects off so every Location header
        // is seen; after ten hops the latest URL is returned even if it still redirects.
        // Connection errors are not caught and reach the caller, and this blocks, so it cannot run
        // on Android's main thread.
        repeat(10) {
            val conn = URL(current).openConnection() as HttpURLConnection
            conn.instanceFollowRedirects = false
            conn.connectTimeout = 10_000
            conn.readTimeout    = 10_000
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36")
            conn.connect()
            val code     = conn.responseCode
            val location = conn.getHeaderField("Location")
            conn.disconnect()
            // Any non-3xx code, or a 3xx without Location, ends the walk at the current URL.
            if (code !in 300..399 || location.isNullOrBlank()) return current
            // A relative Location is resolved against the URL that returned it.
            current = if (location.startsWith("http")) location
                      else URL(URL(current), location).toString()
        }
        return current
    }

    // Reverse geocode using Google Maps Geocoding API
    fun reverseGeocode(lat: Double, lng: Double, language: String): String? {
        // Empty key: geocoding is disabled
        val apiKey = ""
        // A blank key skips the request entirely and yields null.
        if (apiKey.isBlank()) return null
        return try {
            val urlStr = "${VoiceServerUrls.geocode()}?latlng=$lat,$lng&key=$apiKey&language=$language"
            val conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            // A non-2xx response makes inputStream throw, which the catch below turns into null.
            val json = conn.inputStream.bufferedReader().use { it.readText() }
            val results = JSONObject(json).getJSONArray("results")
            // Only the first result's formatted_address is used; an empty results array gives
            // null.
            if (results.length() > 0) results.getJSONObject(0).getString("formatted_address")
            else null
        } catch (e: Exception) {
            Log.w("GoogleMapsShareParser", "Reverse geocode failed: ${e.message}")
            null
        }
    }

}
