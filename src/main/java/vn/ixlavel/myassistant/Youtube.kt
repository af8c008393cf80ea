/*
 * Searches YouTube for embeddable, syndicated videos on behalf of the last Google account signed
 * in on the device. It returns up to ten VideoInfo entries and the next page token. An OAuth token
 * with the read-only YouTube scope is fetched first, on Dispatchers.IO; without it, no request is
 * made. The token then authorizes a GET to VoiceServerUrls.youtubeSearch(), and each JSON item is
 * mapped to a VideoInfo.
 */
package vn.ixlavel.myassistant

import android.accounts.Account
import android.content.Context
import android.content.Intent
import android.util.Log
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.gms.auth.api.signin.GoogleSignIn
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class Youtube(private val context: Context) {

    // Hàm tìm kiếm Video YouTube
    suspend fun searchVideos(query: String, nextPageToken: String?): Pair<List<VideoInfo>, String?> {
        // Any failure to get a token, including having no signed-in account, returns an empty list
        // and a null page token, the same result as a search with no hits.
        val token = withContext(Dispatchers.IO) {
            try {
                val account = GoogleSignIn.getLastSignedInAccount(context)?.email?.let { Account(it, "com.google") }
                if (account != null) {
                    GoogleAuthUtil.getToken(context, account, "oauth2:https://www.googleapis.com/auth/youtube.readonly")
                } else null
            } catch (e: UserRecoverableAuthException) {
                e.printStackTrace()
                // The account has not granted the scope yet: Play services' consent screen asks.
                e.intent?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                null
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } ?: return Pair(emptyList(), null)

        // Encoding keeps spaces and symbols intact in the q parameter; e.g. "lo fi" becomes lo+fi.
        val encodedQuery = withContext(Dispatchers.IO) { URLEncoder.encode(query, "UTF-8") }
        
        // Tìm video có thể nhúng và cho phép đồng bộ (syndicated)
        val urlString = StringBuilder("${VoiceServerUrls.youtubeSearch()}?part=snippet&type=video&maxResults=10&q=$encodedQuery")
        urlString.append("&videoEmbeddable=true&videoSyndicated=true")
        
        // A null or empty token requests the first page; the token is appended without encoding.
        if (!nextPageToken.isNullOrEmpty()) {
            urlString.append("&pageToken=$nextPageToken")
        }

        // openConnection only prepares the connection; the request is sent when inputStream is
        // read below.
        val connection = withContext(Dispatchers.IO) { URL(urlString.toString()).openConnection() } as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        
        return try {
            // A 4xx or 5xx status makes inputStream throw, and the catch turns that into an empty
            // result.
            val response = withContext(Dispatchers.IO) { connection.inputStream.bufferedReader().use { it.readText() } }
            val json = JSONObject(response)
            val items = json.optJSONArray("items") ?: return Pair(emptyList(), null)
            val videoList = mutableListOf<VideoInfo>()
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                // getJSONObject and getString throw on a missing field, so one malformed item
                // discards the whole page instead of being skipped.
                val id = item.getJSONObject("id").getString("videoId")
                val snippet = item.getJSONObject("snippet")
                val title = snippet.getString("title")
                val channelTitle = snippet.getString("channelTitle")
                val thumb = snippet.getJSONObject("thumbnails").getJSONObject("default").getString("url")
                videoList.add(VideoInfo(id, title, channelTitle, thumb))
            }
            // With a null fallback, a response without nextPageToken yields null, which signals
            // there is no further page.
            val mNextPageToken = json.optString("nextPageToken", null)
            Log.d("OnlineMusic", "---nextToken=$mNextPageToken")
            Pair(videoList, mNextPageToken)
        } catch (e: Exception) {
            e.printStackTrace()
            Pair(emptyList(), null)
        } finally {
            // Runs on every exit, including the early return when items is absent.
            connection.disconnect()
        }
    }
}
