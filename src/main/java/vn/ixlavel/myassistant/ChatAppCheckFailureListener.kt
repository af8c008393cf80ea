package vn.ixlavel.myassistant

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.OnFailureListener
import org.json.JSONObject

/**
 * No App Check token could be had: the chat request is posted without the App Check header, so the
 * server decides (it answers "app-check" when it requires one).
 */
class ChatAppCheckFailureListener(
    private val context: Context,
    private val endpoint: String,
    private val prompt: String,
    private val idToken: String,
    private val onError: (String) -> Unit,
    private val onResult: (String, Boolean, Int?) -> Unit,
    private val request: JSONObject,
    private val manager: ChatManager,
    private val chunkListener: StreamChunkListener?,
) : OnFailureListener {
    override fun onFailure(e: Exception) {
        Log.w("ChatManager", "App Check token failed", e)
        ChatManager.postStreamRequest(
            endpoint, prompt, context, request, idToken,
            manager, chunkListener, onResult, onError,
        )
    }
}
