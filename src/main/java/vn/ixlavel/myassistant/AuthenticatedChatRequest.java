/*
 * Starts an authenticated chat request when invoked. It reads the current Firebase user, asks for
 * a fresh ID token, and hands a successful token result to a FirebaseTokenStreamHandler built from
 * the payload, prompt, context, stream listener and callbacks. invoke returns Unit at once, and
 * the real work runs later through Task listeners, so outcomes arrive only through onResult or
 * onError.
 */
package vn.ixlavel.myassistant;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

import org.json.JSONObject;

public final class AuthenticatedChatRequest implements Function0 {
    public final ChatManager chatManager;
    public final Context context;
    public final Function1 onError;
    public final Function3 onResult;
    public final JSONObject payload;
    public final String prompt;
    public final StreamChunkListener streamListener;

    public AuthenticatedChatRequest(ChatManager chatManager, Context context, JSONObject payload, String prompt, StreamChunkListener streamListener, Function3 onResult, Function1 onError) {
        this.chatManager = chatManager;
        this.context = context;
        this.payload = payload;
        this.prompt = prompt;
        this.streamListener = streamListener;
        this.onResult = onResult;
        this.onError = onError;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        ChatManager chatManager = this.chatManager;
        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        Function1 onError = this.onError;
        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();
        // With no signed-in user, nothing is sent and onError gets "UNAUTHENTICATED"
        // synchronously, on the calling thread.
        if (firebaseUser == null) {
            onError.invoke("UNAUTHENTICATED");
        } else {
            // Force-refreshes the ID token before sending the request.
            Task tokenTask = firebaseUser.getIdToken(true).addOnSuccessListener(new MultiCallbackListener(new FirebaseTokenStreamHandler(firebaseUser, onError, this.payload, chatManager, this.prompt, this.context, this.streamListener, this.onResult), 4));
            // addOnSuccessListener returns the same token Task, so the failure listener is
            // attached to that request too, and a token failure reaches onError through
            // IdTokenCallback.
            tokenTask.addOnFailureListener(new IdTokenCallback(1, onError));
        }
        return Unit.INSTANCE;
    }
}
