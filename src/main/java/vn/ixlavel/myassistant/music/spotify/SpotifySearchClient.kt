/*
 * Sends a Spotify search query to an assistant proxy over HTTP and turns the JSON reply into a
 * list of SpotifySearchItem values. searchTop checks its inputs and posts a JSON body with the
 * trimmed query, a limit of 3 and the distinct type names. It runs the blocking OkHttp call on the
 * IO dispatcher and returns every outcome it handles as a SearchResult: bad input, an HTTP error,
 * an "error" field in a 2xx body, or a network or parse exception. parseItems then filters the
 * returned items array.
 */
package vn.ixlavel.myassistant.music.spotify

import android.util.Log
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** Gọi `POST /spotify/search` qua assistant proxy. */
class SpotifySearchClient {
    /**
     * Read once per instance from a JVM system property, with a built-in default when the property
     * is not set.
     */
    private val chatServerUrl = System.getProperty("myassistant.spotify_proxy_url", "https://chat-proxy.example")
    /**
     * The 12-second connect and read timeouts bound each call, so a stalled proxy ends as an
     * exception and becomes a Failed result below.
     */
    private val httpClient =
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .build()
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Failed.httpCode is null whenever no HTTP status applies, as with the input checks and caught
     * exceptions.
     */
    sealed class SearchResult {
        data class Ok(val items: List<SpotifySearchItem>) : SearchResult()

        data class Failed(val message: String, val httpCode: Int?) : SearchResult()
    }

    suspend fun searchTop(query: String, types: List<SpotifySearchItem.Type>): SearchResult =
        withContext(Dispatchers.IO) {
            if (query.isBlank()) return@withContext SearchResult.Failed("Từ khóa tìm Spotify trống", null)
            if (types.isEmpty()) return@withContext SearchResult.Failed("Không có loại tìm Spotify", null)
            val base = chatServerUrl.trim().trim('/')
            if (base.isBlank()) {
                return@withContext SearchResult.Failed(
                    "Thiếu CHAT_ASSISTANT_URL — kiểm tra cấu hình build",
                    null,
                )
            }
            val endpoint = "$base/spotify/search"
            // distinct drops repeats, so [TRACK, TRACK, ALBUM] is sent as ["track","album"].
            val typeTokens =
                types.map { t ->
                    when (t) {
                        SpotifySearchItem.Type.TRACK -> "track"
                        SpotifySearchItem.Type.ALBUM -> "album"
                        SpotifySearchItem.Type.ARTIST -> "artist"
                        SpotifySearchItem.Type.PLAYLIST -> "playlist"
                    }
                }.distinct()
            val body =
                JSONObject().apply {
                    put("query", query.trim())
                    put("limit", 3)
                    put("types", JSONArray(typeTokens))
                }
            val request =
                Request.Builder()
                    .url(endpoint)
                    .post(body.toString().toRequestBody(jsonMediaType))
                    .build()
            return@withContext try {
                httpClient.newCall(request).execute().use { response ->
                    val raw = response.body?.string().orEmpty()
                    if (!response.isSuccessful) {
                        // Prefers a non-blank "message", then a non-blank "error". A blank or
                        // non-JSON body, or one with both fields blank, gives null, and the
                        // generic text with the status code is used instead.
                        val detail =
                            if (raw.isBlank()) null
                            else
                                try {
                                    val o = JSONObject(raw)
                                    o.optString("message").takeIf { it.isNotBlank() }
                                        ?: o.optString("error").takeIf { it.isNotBlank() }
                                } catch (e: Exception) {
                                    null
                                }
                        val msg = detail ?: "Spotify proxy lỗi HTTP ${response.code}"
                        Log.e("SpotifySearchClient", "Proxy HTTP ${response.code} q=\"$query\": $raw")
                        return@use SearchResult.Failed(msg, response.code)
                    }
                    // A 2xx body that is not valid JSON throws here and ends in the catch below.
                    val o = JSONObject(raw)
                    // An "error" key marks failure even on HTTP success. optInt gives 0 when
                    // httpCode is missing, and that 0 becomes null.
                    if (o.has("error")) {
                        return@use SearchResult.Failed(
                            o.optString("message", o.optString("error")),
                            o.optInt("httpCode").takeIf { it != 0 },
                        )
                    }
                    val items = parseItems(o.optJSONArray("items"))
                    Log.i(
                        "SpotifySearchClient",
                        "Search q=\"$query\" types=$typeTokens → ${items.size} kết quả (proxy)",
                    )
                    SearchResult.Ok(items)
                }
            } catch (e: Exception) {
                // Every exception from the call or the JSON parsing is logged and reported with
                // the same network message and no status code.
                Log.e("SpotifySearchClient", "searchTop: ${e.message}", e)
                SearchResult.Failed("Lỗi mạng khi tìm Spotify", null)
            }
        }

    /**
     * A null array gives an empty list. Entries that are not objects, or whose type (matched
     * case-insensitively) is unknown, or whose uri or name is blank, are skipped. The rest keep
     * their order, and subtitle may be empty.
     */
    private fun parseItems(arr: JSONArray?): List<SpotifySearchItem> {
        if (arr == null) return emptyList()
        val out = mutableListOf<SpotifySearchItem>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val typeStr = o.optString("type").lowercase(Locale.ROOT)
            val t =
                when (typeStr) {
                    "track" -> SpotifySearchItem.Type.TRACK
                    "album" -> SpotifySearchItem.Type.ALBUM
                    "artist" -> SpotifySearchItem.Type.ARTIST
                    "playlist" -> SpotifySearchItem.Type.PLAYLIST
                    else -> continue
                }
            val uri = o.optString("uri")
            val name = o.optString("name")
            if (uri.isBlank() || name.isBlank()) continue
            out.add(
                SpotifySearchItem(
                    uri = uri,
                    name = name,
                    subtitle = o.optString("subtitle"),
                    type = t,
                ),
            )
        }
        return out
    }
}
