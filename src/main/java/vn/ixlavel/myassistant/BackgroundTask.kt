/*
 * Runs one of several deferred jobs as a Runnable, with kind choosing the job and the meaning of
 * target, value and extra. Kind 0 announces and plays a Spotify result through OverlayService.
 * Kind 1 loads a bitmap, circle-cropped, into an ImageView with Glide. Kind 2 turns text shared
 * from Google Maps into a name, address and coordinates for a PlaceParseCallback, making blocking
 * network calls along the way. Any other kind checks a speech-recognition flag and finishes
 * recognition once enough text has built up.
 */
package vn.ixlavel.myassistant

import android.graphics.Bitmap
import android.util.Log
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import org.jsoup.Jsoup
import vn.ixlavel.myassistant.music.spotify.SpotifySearchItem

class BackgroundTask(private val target: Any?, private val value: Any?, private val extra: Any?, private val kind: Int) : Runnable {
    /**
     * The share constructor fixes kind to 2, with the activity as target and the callback as
     * value.
     */
    constructor(extra: String, target: ShareReceiverActivity, value: PlaceParseCallback) : this(target, value, extra, 2)

    override fun run() {
        when (this.kind) {
            0 -> {
                (target as OverlayService).announceAndPlaySpotify(value as SpotifySearchItem, extra as String)
            }
            1 -> {
                Glide.with((target as SettingsActivity).applicationContext).load(value as Bitmap)
                    .apply(RequestOptions().circleCrop()).into(extra as ImageView)
                Log.d("ImageLoad", "Image loaded successfully")
            }
            2 -> {
                val shareUrlPattern = GoogleMapsShareParser.shareUrlPattern
                val language = if (AppLocaleManager.isEnglishSelected(target as ShareReceiverActivity)) "en" else "vi"
                val sharedText = extra as String
                // Normalized lines have their surrounding whitespace removed and blank lines
                // dropped; they are what gets split into link and address lines below.
                val normalizedLines = sharedText.lines().map { it.trim() }.filter { it.isNotEmpty() }
                // Prefer the link captured by the share pattern, else the first Google Maps link line
                val url = shareUrlPattern.find(sharedText)?.groupValues?.getOrNull(1)?.trim()
                    ?: sharedText.lines().map { it.trim() }.firstOrNull {
                        it.startsWith("http", ignoreCase = true) && (it.contains("goo.gl", ignoreCase = true)
                            || it.contains("google.", ignoreCase = true) || it.contains("maps.app", ignoreCase = true))
                    }
                // Finds the line holding the chosen link so it can be excluded. For example, the
                // lines "Cafe X", "12 Main St" and a link line leave the first two as address
                // lines, giving placeName "Cafe X" and composedAddress "Cafe X, 12 Main St".
                val urlLine = url?.let { u -> normalizedLines.firstOrNull { it.contains(u) } }
                val addressLines = normalizedLines.filter {
                    it != urlLine && !it.startsWith("http", ignoreCase = true) && !shareUrlPattern.containsMatchIn(it)
                }
                val placeName = addressLines.firstOrNull()?.takeUnless { it.isBlank() }
                val composedAddress = if (addressLines.isEmpty()) null else addressLines.joinToString(", ")
                // Without a link only the text is used: the name falls back to the joined address,
                // the address falls back to the name, and there are no coordinates.
                val share: GoogleMapsShareParser.ParsedShare = if (url == null) {
                    GoogleMapsShareParser.ParsedShare(placeName ?: composedAddress, composedAddress ?: placeName, null, null)
                } else {
                    try {
                        val finalUrl = GoogleMapsShareParser.resolveRedirects(url)
                        Log.d("GoogleMapsShareParser", "Resolved URL: $finalUrl")

                        // A name taken from the shared text wins over one derived from the URL.
                        var name: String? = placeName ?: GoogleMapsShareParser.extractPlaceName(finalUrl)

                        var lat: Double? = null
                        var lng: Double? = null
                        val coords = GoogleMapsShareParser.parseCoordinates(finalUrl)
                        if (coords != null) { lat = coords.first; lng = coords.second }

                        // The page fetch is optional; a failure is only logged, and whatever name
                        // and coordinates came from the URL are kept.
                        try {
                            val doc = Jsoup.connect(finalUrl).userAgent("Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36")
                                .timeout(10_000).followRedirects(true).get()
                            val ogTitle = doc.selectFirst("meta[property=og:title]")?.attr("content")?.trim()
                            // An og:title that is just an app name is ignored. One holding
                            // degrees-minutes-seconds coordinates replaces the URL coordinates;
                            // otherwise it only fills in a missing name.
                            if (!ogTitle.isNullOrBlank() && ogTitle !in GoogleMapsShareParser.knownAppNames) {
                                val dmsCoords = GoogleMapsShareParser.parseDmsCoordinates(ogTitle)
                                if (dmsCoords != null) { lat = dmsCoords.first; lng = dmsCoords.second }
                                else if (name.isNullOrBlank()) name = ogTitle
                            }
                        } catch (e: Exception) { Log.w("GoogleMapsShareParser", "Jsoup fetch failed: ${e.message}") }

                        // Reverse geocoding only runs when an API key is set
                        val apiKey = ""
                        if (name.isNullOrBlank() && lat != null && lng != null && apiKey.isNotBlank()) name = GoogleMapsShareParser.reverseGeocode(lat, lng, language)

                        // The address falls back from the shared text to the name and then to
                        // "lat,lng", for example "10.77,106.7". The name in turn falls back to the
                        // address.
                        val address = composedAddress ?: name ?: if (lat != null && lng != null) "$lat,$lng" else null
                        GoogleMapsShareParser.ParsedShare(name ?: placeName ?: address, address, lat, lng)

                    } catch (e: Exception) {
                        // A failure in resolving or parsing yields the same text-only result as
                        // the no-link case, so the callback still receives a value.
                        Log.e("GoogleMapsShareParser", "Parse failed: ${e.message}", e)
                        GoogleMapsShareParser.ParsedShare(placeName ?: composedAddress, composedAddress ?: placeName, null, null)
                    }
                }
                (value as PlaceParseCallback).invoke(share.name, share.address, share.latitude, share.longitude)
            }
            else -> {
                val flag = target as FlagAccessor
                // Acts only while the flag reads false and the recognized text has at least two
                // non-space characters. The log message treats this as the end of speech after a
                // pause.
                if (!(flag.invoke() as Boolean)) {
                    val manager = value as SpeechRecognizerManager
                    if (manager.recognizedText.trim().length >= 2) {
                        Logger.logMessage("SpeechRecognizerManager", "Không có text mới trong 2500ms → coi như đã nói xong: " + manager.recognizedText.trim())
                        // Passes the untrimmed text; trimming is used only for the length check
                        // and the log.
                        manager.finishWithText(manager.recognizedText, flag, extra as FlagAccessor)
                    }
                }
            }
        }
    }
}
