/*
 * Builds and sends one streaming chat request in two asynchronous hops. ChatTokenRequest registers
 * a mode 0 handler, which receives the Firebase ID token and assembles the request JSON from
 * prompt, device model, cached quota tier and history. It then requests an App Check token and
 * registers a mode 1 copy of itself for success and ChatAppCheckFailureListener for failure. The
 * mode 1 copy receives the App Check token and hands everything to ChatManager.postStreamRequest.
 * Each hop carries its data in final fields, so no state is shared between the two.
 */
package vn.ixlavel.myassistant;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.appcheck.AppCheckToken;
import com.google.firebase.appcheck.FirebaseAppCheck;
import com.google.firebase.auth.GetTokenResult;

import java.util.Iterator;
import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two-stage callback chosen by the constructor. Mode 0 takes the ID token result and builds the
 * JSON request. Mode 1 takes the App Check token and posts the streaming request. payload is the
 * history List in mode 0 and the built JSONObject in mode 1.
 * endpointOrIdToken holds the endpoint in mode 0 and the ID token in mode 1; mode 1 keeps the
 * endpoint in prompt and the prompt in deviceModel.
 */
public final class ChatResponseHandler implements Function1 {
    /**
     * Fixed by which constructor ran. invoke switches on it, and any value other than 0 takes the
     * App Check path.
     */
    public final int mode;
    public final ChatManager chatManager;
    public final Context context;
    public final String deviceModel;
    public final Function3 onResult;
    public final String prompt;
    public final StreamChunkListener streamListener;
    public final String endpointOrIdToken;
    public final Object payload;
    public final Function1 onError;

    /**
     * historyPairs must hold kotlin Pair elements of two Strings (role, text). invoke casts every
     * element, so any other type fails with ClassCastException only when the token arrives.
     */
    public ChatResponseHandler(Context context, String prompt, String deviceModel, String endpoint, List historyPairs, Function1 onError, Function3 onResult, ChatManager chatManager, StreamChunkListener streamListener) {
        this.mode = 0;
        this.chatManager = chatManager;
        this.onError = onError;
        this.prompt = prompt;
        this.deviceModel = deviceModel;
        this.payload = historyPairs;
        this.endpointOrIdToken = endpoint;
        this.context = context;
        this.streamListener = streamListener;
        this.onResult = onResult;
    }

    /**
     * invoke's default branch reads these swapped fields back in the opposite way, so this
     * constructor and that branch must change together.
     */
    public ChatResponseHandler(Context context, String endpoint, String prompt, String idToken, Function1 onError, Function3 onResult, JSONObject payload, ChatManager chatManager, StreamChunkListener streamListener) {
        this.mode = 1;
        this.prompt = endpoint;
        this.deviceModel = prompt;
        this.context = context;
        this.payload = payload;
        this.endpointOrIdToken = idToken;
        this.chatManager = chatManager;
        this.streamListener = streamListener;
        this.onResult = onResult;
        this.onError = onError;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        switch (this.mode) {
            case 0: {
                ChatManager chatManager = this.chatManager;
                Function1 onError = this.onError;
                String prompt = this.prompt;
                String deviceModel = this.deviceModel;
                List history = (List) this.payload;
                String endpoint = this.endpointOrIdToken;
                Context context = this.context;
                StreamChunkListener streamListener = this.streamListener;
                Function3 onResult = this.onResult;
                // obj must be a GetTokenResult here. A null token is handled like a signed-out
                // user, and nothing is sent.
                String idToken = ((GetTokenResult) obj).getToken();
                if (idToken == null) {
                    onError.invoke("UNAUTHENTICATED");
                    break;
                } else {
                    try {
                        JSONObject request = new JSONObject();
                        request.put("prompt", prompt);
                        request.put("deviceModel", deviceModel);
                        boolean premium = false;
                        // isPremium and tier are added only when a quota is cached; with no cache
                        // the request carries neither. Example: cached info with isPremium false
                        // and hasPurchased true gives isPremium true and tier "premium".
                        Pair cachedQuota = ChatQuotaHelper.cachedQuota;
                        ChatQuotaInfo chatQuotaInfo = cachedQuota != null ? (ChatQuotaInfo) cachedQuota.getSecond() : null;
                        if (chatQuotaInfo != null) {
                            if (!chatQuotaInfo.isPremium() && !chatQuotaInfo.getHasPurchased()) {
                                premium = false;
                            } else {
                                premium = true;
                            }
                            request.put("isPremium", premium);
                            request.put("tier", premium ? "premium" : "free");
                        }
                        // An empty history leaves out the history key instead of sending an empty
                        // array. Entries keep list order, each as an object with role and text.
                        if (!history.isEmpty()) {
                            JSONArray historyArray = new JSONArray();
                            Iterator it = history.iterator();
                            while (it.hasNext()) {
                                Pair pair = (Pair) it.next();
                                String role = (String) pair.getFirst();
                                String messageText = (String) pair.getSecond();
                                JSONObject message = new JSONObject();
                                message.put("role", role);
                                message.put("text", messageText);
                                historyArray.put(message);
                            }
                            request.put("history", historyArray);
                        }
                        // getAppCheckToken(false) allows a cached App Check token to be reused.
                        // The mode 1 handler captures the built request and the ID token, so the
                        // next hop needs nothing from this one.
                        Task appCheckTask = FirebaseAppCheck.getInstance().getAppCheckToken(false).addOnSuccessListener(new MultiCallbackListener(new ChatResponseHandler(context, endpoint, prompt, idToken, onError, onResult, request, chatManager, streamListener), 6));
                        // On App Check failure, the same request data goes to
                        // ChatAppCheckFailureListener instead of the mode 1 handler.
                        appCheckTask.addOnFailureListener(new ChatAppCheckFailureListener(context, endpoint, prompt, idToken, onError, onResult, request, chatManager, streamListener));
                        break;
                    } catch (Throwable th) {
                        // JSONObject.put can throw the checked JSONException. It propagates out of
                        // invoke unchanged, not wrapped.
                        throw sneakyThrow(th);
                    }
                }
            }
            default: {
                // obj must be an AppCheckToken in this mode; the App Check token is passed as the
                // last argument of postStreamRequest.
                String token = ((AppCheckToken) obj).getToken();
                ChatManager chatManager = this.chatManager;
                String endpoint = this.prompt;
                String prompt = this.deviceModel;
                Context context = this.context;
                JSONObject request = (JSONObject) this.payload;
                String idToken = this.endpointOrIdToken;
                StreamChunkListener streamListener = this.streamListener;
                Function3 onResult = this.onResult;
                Function1 onError = this.onError;
                ChatManager.postStreamRequest(endpoint, prompt, context, request, idToken, chatManager, streamListener, onResult, onError, token);
                break;
            }
        }
        return Unit.INSTANCE;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T lets the compiler accept throwing any Throwable. At runtime the
        // original exception propagates, and no RuntimeException is ever returned.
        throw (T) thrown;
    }
}
