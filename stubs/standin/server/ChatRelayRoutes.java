// Stand-in for the assistant's chat relay (the app's chat server, which can't be had; the model
// behind it is not rebuilt): POST {base}/chat with the caller's Firebase ID token checks the token
// against the Auth stand-in, spends one chat of users/{email}.chat_balance in the Firestore
// stand-in and streams an answer made from the question itself as Server-Sent Events. The Spotify
// search proxy is the same server, so its setting points here too.
package standin.server;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

public final class ChatRelayRoutes {
    /** The body of the last request that reached the relay, or null. */
    public volatile JSONObject lastRequest;

    ChatRelayRoutes(StandinServer server) {
        server.route("/chat", this::chat);
        server.pointSetting("myassistant.chat_relay_url", server.baseUrl() + "/chat");
        server.pointSetting("myassistant.spotify_proxy_url", server.baseUrl());
    }

    private void chat(HttpExchange exchange) throws Exception {
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandinServer.send(exchange, 405, "application/json", error("invalid-argument", "POST only"));
            return;
        }
        JSONObject request = new JSONObject(StandinServer.body(exchange));
        lastRequest = request;
        String email = caller(exchange.getRequestHeaders().getFirst("Authorization"));
        if (email == null) {
            StandinServer.send(exchange, 401, "application/json", error("unauthenticated", "Missing or invalid ID token"));
            return;
        }
        String prompt = request.optString("prompt").trim();
        if (prompt.isEmpty()) {
            StandinServer.send(exchange, 400, "application/json", error("invalid-argument", "Empty prompt"));
            return;
        }
        long remaining = spendOneChat(email);
        if (remaining < 0) {
            StandinServer.send(exchange, 429, "application/json", error("resource-exhausted", "No chats left"));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (String word : ("Bạn hỏi: " + prompt).split(" ")) {
                event(out, new JSONObject().put("text", word + " ").toString());
            }
            JSONObject meta = new JSONObject().put("remainingBalance", remaining).put("searchedOnline", false);
            event(out, new JSONObject().put("meta", meta).toString());
            event(out, "[DONE]");
        }
    }

    /** The e-mail of the Auth stand-in's signed-in user when the bearer token is that user's and unexpired. */
    private static String caller(String authorization) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null || authorization == null || !authorization.startsWith("Bearer ")) return null;
        String[] parts = authorization.substring(7).trim().split("\\.");
        try {
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            boolean valid = user.getUid().equals(claims.optString("sub"))
                    && user.getEmail().equalsIgnoreCase(claims.optString("email"))
                    && claims.optLong("exp") > System.currentTimeMillis() / 1000;
            return valid ? user.getEmail().trim().toLowerCase(Locale.ROOT) : null;
        } catch (RuntimeException | org.json.JSONException e) {
            return null;
        }
    }

    /** Takes one chat from users/{email}.chat_balance; answers what is left, or -1 at zero. */
    private static long spendOneChat(String email) throws Exception {
        FirebaseFirestore store = FirebaseFirestore.getInstance();
        DocumentReference user = store.collection("users").document(email);
        // The stand-in store answers on the app's main thread; the relay waits for it.
        return Tasks.await(store.runTransaction(transaction -> {
            DocumentSnapshot doc = transaction.get(user);
            Long balance = doc.getLong("chat_balance");
            if (balance == null || balance <= 0) return -1L;
            transaction.update(user, Map.of("chat_balance", balance - 1));
            return balance - 1;
        }), 30, TimeUnit.SECONDS);
    }

    private static void event(OutputStream out, String data) throws IOException {
        out.write(("data: " + data + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static String error(String code, String message) {
        try {
            return new JSONObject().put("error", code).put("message", message).toString();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
