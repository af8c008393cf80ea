package vn.ixlavel.myassistant

import android.content.Context
import android.util.Log
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import org.json.JSONObject

/**
 * Cloud Functions variant of a chat turn: once the user's ID token arrives, posts the ready payload
 * to the chat endpoint. A missing token is reported as "UNAUTHENTICATED".
 */
class FirebaseTokenStreamHandler(
    private val user: FirebaseUser,
    private val onError: (String) -> Unit,
    private val payload: JSONObject,
    private val manager: ChatManager,
    private val prompt: String,
    private val context: Context,
    private val chunkListener: StreamChunkListener?,
    private val onResult: (String, Boolean, Int?) -> Unit,
) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        val token = (result as GetTokenResult).token
        if (token == null) {
            onError("UNAUTHENTICATED")
            return
        }
        Log.d("ChatManager", "POST (functions) uid=${user.uid} prompt=$prompt")
        ChatManager.postStreamRequest(
            ChatManager.getChatEndpoint(), prompt, context, payload, token,
            manager, chunkListener, onResult, onError,
        )
    }
}
