/*
 * Sends a chat prompt to a chat endpoint and streams the answer back through listeners. sendPrompt
 * checks the prompt and picks the endpoint. It then passes a request object to
 * FirebaseAuthSession.ensureSignedIn: AuthenticatedChatRequest for the Cloud Functions URL,
 * ChatTokenRequest for anything else. postStreamRequest sends a JSON POST with a bearer token and
 * optional App Check token, asking for text/event-stream. readSseStream then parses the OkHttp
 * response on the callback thread. Each text update goes to the chunk listener as the full text so
 * far, and the complete listener gets the final text, the online-search flag and the remaining
 * balance. HTTP, body and stream errors become short codes or messages passed to onError.
 */
package vn.ixlavel.myassistant

import android.content.Context
import android.os.Build
import android.util.Log
import com.google.firebase.FirebaseApp
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONObject

/**
 * Gửi câu hỏi tới endpoint chat (SSE streaming).
 */
class ChatManager {

    fun sendPrompt(
        context: Context,
        promptText: String,
        history: List<*>,
        chunkListener: StreamChunkListener?,
        completeListener: (String, Boolean, Int?) -> Unit,
        onError: (String) -> Unit,
    ) {
        // A blank or whitespace-only prompt fails at once, with no sign-in or network call.
        val prompt = promptText.trim()
        if (prompt.isEmpty()) {
            onError("Câu hỏi trống")
            return
        }
        // A non-blank relay override wins; otherwise the default Cloud Functions URL for the
        // Firebase project is used.
        val endpoint = getChatEndpoint()
        // For example, "Pixel 7 Pro" becomes "Pixel_7_Pro"; only spaces are replaced.
        val model = Build.MODEL.trim().replace(" ", "_")
        // The Cloud Functions body is built here with only the prompt and device model, so history
        // is not sent. Other endpoints pass prompt, model and history to ChatTokenRequest.
        if (endpoint.contains("cloudfunctions.net")) {
            val json = JSONObject().apply {
                put("prompt", prompt)
                put("deviceModel", model)
            }
            FirebaseAuthSession.ensureSignedIn(
                context,
                AuthenticatedChatRequest(this, context, json, prompt, chunkListener, completeListener, onError),
                onError,
            )
            return
        }
        FirebaseAuthSession.ensureSignedIn(
            context,
            ChatTokenRequest(context, endpoint, prompt, model, history, onError, completeListener, this, chunkListener),
            onError,
        )
    }

    companion object {
        @JvmField val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

        fun getChatEndpoint(): String {
            val override = VoiceServerUrls.chatRelay().trim()
            if (override.isNotEmpty()) return override
            // Falls back to a literal placeholder id when the Firebase options carry none.
            val projectId = FirebaseApp.getInstance().options.projectId ?: "YOUR_FIREBASE_PROJECT_ID"
            return "https://us-central1-${projectId}.cloudfunctions.net/chatWithAssistant"
        }

        private fun mapErrorCode(error: String, message: String): String {
            // Matching ignores case, so "Resource-Exhausted" maps to RESOURCE_EXHAUSTED. Unknown
            // errors return the message, then the error string, then a generic text.
            when (error.lowercase(Locale.ROOT)) {
                "unauthenticated" -> return "UNAUTHENTICATED"
                "resource-exhausted" -> return "RESOURCE_EXHAUSTED"
                "app-check" -> return "APP_CHECK_FAILED"
            }
            return message.ifBlank { error.ifBlank { "Lỗi không xác định" } }
        }

        private fun parseHttpError(code: Int, body: String): String {
            // A JSON body decides the result even when both fields are empty, which yields the
            // generic text. Only a blank or non-JSON body falls through to the status: 401 gives
            // UNAUTHENTICATED, 429 gives RESOURCE_EXHAUSTED, and 500 gives "HTTP 500".
            if (body.isNotBlank()) {
                try {
                    val json = JSONObject(body)
                    val error = json.optString("error")
                    val message = json.optString("message")
                    return mapErrorCode(error, message)
                } catch (e: Exception) { }
            }
            return when (code) {
                401 -> "UNAUTHENTICATED"
                429 -> "RESOURCE_EXHAUSTED"
                else -> "HTTP $code"
            }
        }

        private fun readSseStream(
            context: Context,
            prompt: String,
            body: ResponseBody,
            chunkListener: StreamChunkListener?,
            completeListener: (String, Boolean, Int?) -> Unit,
            onError: (String) -> Unit,
        ) {
            val source = body.source()
            val accumulated = StringBuilder()
            var rawChunkCount = 0
            var isSearchedOnline = false
            var remainingBalance: Int? = null

            // Lines without the "data:" prefix, such as blank event separators, are skipped.
            // "[DONE]" ends the read, and malformed JSON throws to the catch in postStreamRequest.
            while (!source.exhausted()) {
                val line = source.readUtf8Line() ?: break
                if (!line.startsWith("data:")) continue
                val data = line.removePrefix("data:").trim()
                if (data == "[DONE]") break
                val json = JSONObject(data)
                // An error event stops reading and calls only onError, so completeListener is not
                // called for this stream.
                if (json.has("error")) {
                    val error = json.optString("error")
                    val message = json.optString("message")
                    val msg = mapErrorCode(error, message)
                    Logger.log(context, "ChatManager", "SSE error prompt=$prompt msg=$msg")
                    onError(msg)
                    return
                }
                if (json.has("meta")) {
                    val meta = json.getJSONObject("meta")
                    // The last meta event wins. A meta without remainingBalance gives 0, and the
                    // balance stays null only if no meta event arrives.
                    remainingBalance = meta.optInt("remainingBalance", 0)
                    isSearchedOnline = meta.optBoolean("searchedOnline", false)
                }
                when {
                    // "accumulated" replaces the whole text, while "text" appends a piece. For
                    // example, text "Xin" then text " chào" gives "Xin chào", and a later
                    // accumulated "Xin chào bạn" replaces it. Events with neither key skip the
                    // listener.
                    json.has("accumulated") -> {
                        val full = json.getString("accumulated")
                        accumulated.setLength(0)
                        accumulated.append(full)
                        rawChunkCount++
                    }
                    json.has("text") -> {
                        accumulated.append(json.getString("text"))
                        rawChunkCount++
                    }
                    else -> continue
                }
                Logger.log(context, "ChatManager", "SSE chunk#$rawChunkCount len=${accumulated.length} text=${accumulated.toString().take(120)}")
                // The listener gets the full text so far, not just the new piece.
                chunkListener?.invoke(accumulated.toString())
            }
            Logger.log(context, "ChatManager", "SSE done prompt=$prompt chunks=$rawChunkCount len=${accumulated.length} balance=$remainingBalance text=${accumulated.toString().take(200)}")
            // Reached on "[DONE]", on stream end or on a null line, with whatever text was
            // gathered.
            completeListener(accumulated.toString(), isSearchedOnline, remainingBalance)
        }

        @JvmStatic
        fun postStreamRequest(
            endpoint: String,
            prompt: String,
            context: Context,
            json: JSONObject,
            token: String,
            manager: ChatManager,
            chunkListener: StreamChunkListener?,
            completeListener: (String, Boolean, Int?) -> Unit,
            onError: (String) -> Unit,
            appCheckToken: String? = null,
        ) {
            Log.d("ChatManager", "POST (edge+idToken) $endpoint prompt=$prompt")
            Logger.log(context, "ChatManager", "SSE start edge url=$endpoint prompt=$prompt")
            val builder = Request.Builder()
                .url(endpoint)
                .post(json.toString().toRequestBody(JSON_MEDIA_TYPE))
                .header("Authorization", "Bearer $token")
                .header("Accept", "text/event-stream")
            // The App Check header is added only when a non-blank token is given.
            if (!appCheckToken.isNullOrBlank()) {
                builder.header("X-Firebase-AppCheck", appCheckToken)
            }
            val request = builder.build()

            // enqueue calls back on an OkHttp worker thread, so every listener here runs off the
            // main thread.
            manager.httpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.w("ChatManager", "chat stream failed", e)
                    Logger.log(context, "ChatManager", "SSE fail prompt=$prompt err=${e.message}")
                    onError("NETWORK_ERROR")
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response on every path, including the early returns.
                    response.use {
                        if (!response.isSuccessful) {
                            // The error body is read in full for parseHttpError, and a null body
                            // becomes an empty string.
                            val bodyStr = response.body?.string().orEmpty()
                            Log.w("ChatManager", "HTTP ${response.code} url=${response.request.url} body=$bodyStr")
                            Logger.log(context, "ChatManager", "SSE HTTP ${response.code} prompt=$prompt body=$bodyStr")
                            onError(parseHttpError(response.code, bodyStr))
                            return
                        }
                        val body = response.body ?: run {
                            onError("Phản hồi rỗng")
                            return
                        }
                        try {
                            // Any exception while reading, including malformed event JSON or a
                            // throwing listener, reaches onError with its message.
                            readSseStream(context, prompt, body, chunkListener, completeListener, onError)
                        } catch (e: Exception) {
                            Log.w("ChatManager", "SSE parse error", e)
                            Logger.log(context, "ChatManager", "SSE parse error prompt=$prompt err=${e.message}")
                            onError(e.message ?: "Lỗi đọc stream")
                        }
                    }
                }
            })
        }
    }

    /**
     * One client per ChatManager. The 120 s read timeout limits each wait for stream data, not the
     * whole stream.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
}
