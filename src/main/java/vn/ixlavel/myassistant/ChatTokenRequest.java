/*
 * Begins the chat flow when invoked. It looks up the signed-in Firebase user and requests that
 * user's ID token without forcing a refresh, so a cached token may be used. On success the token
 * goes to a mode 0 ChatResponseHandler, which builds and sends the request; on failure
 * IdTokenCallback reports through onError. With no current user, onError gets "UNAUTHENTICATED" at
 * once and no request starts. It passes raw history pairs and a device model rather than a
 * prebuilt payload.
 */
package vn.ixlavel.myassistant;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

public final class ChatTokenRequest implements Function0 {
    public final ChatManager chatManager;
    public final Context context;
    public final String prompt;
    public final List historyPairs;
    public final Function3 onResult;
    public final String endpoint;
    public final StreamChunkListener streamListener;
    public final String deviceModel;
    public final Function1 onError;

    public ChatTokenRequest(Context context, String endpoint, String prompt, String deviceModel, List historyPairs, Function1 onError, Function3 onResult, ChatManager chatManager, StreamChunkListener streamListener) {
        this.chatManager = chatManager;
        this.context = context;
        this.endpoint = endpoint;
        this.prompt = prompt;
        this.historyPairs = historyPairs;
        this.deviceModel = deviceModel;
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
        if (firebaseUser == null) {
            onError.invoke("UNAUTHENTICATED");
        } else {
            // The handler's mode 0 constructor takes prompt and deviceModel before endpoint, which
            // differs from this class's constructor order, so the arguments here must follow that
            // signature.
            Task tokenTask = firebaseUser.getIdToken(false).addOnSuccessListener(new MultiCallbackListener(new ChatResponseHandler(this.context, this.prompt, this.deviceModel, this.endpoint, this.historyPairs, onError, this.onResult, chatManager, this.streamListener), 5));
            tokenTask.addOnFailureListener(new IdTokenCallback(2, onError));
        }
        return Unit.INSTANCE;
    }
}
