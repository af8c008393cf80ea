// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): the signed-in user and
// the ID tokens minted for it.
package com.google.firebase.auth;

import android.util.Base64;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.TaskExecutors;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import org.json.JSONObject;

public class FirebaseUser {
    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    private final String email;
    private final String uid;
    private GetTokenResult token;
    private long tokenExpiry;

    FirebaseUser(String email) {
        this.email = email;
        // The same account always gets the same 28-character uid.
        String hash = UUID.nameUUIDFromBytes(("google.com:" + email.toLowerCase(Locale.ROOT))
                .getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        this.uid = hash.substring(0, 28);
    }

    public String getEmail() {
        return email;
    }

    public String getUid() {
        return uid;
    }

    /** Answers the cached ID token, or a new one when forced or within 5 minutes of expiry. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return onMain(() -> token(forceRefresh));
    }

    synchronized GetTokenResult token(boolean forceRefresh) {
        long now = System.currentTimeMillis() / 1000;
        if (forceRefresh || token == null || now >= tokenExpiry - 300) {
            Map<String, Object> claims = new HashMap<>();
            claims.put("sub", uid);
            claims.put("email", email);
            claims.put("iat", now);
            claims.put("exp", now + TOKEN_LIFETIME_SECONDS);
            // An unsigned JWT: a local server can read who is calling from it.
            String jwt = part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(new JSONObject(claims).toString()) + ".";
            token = new GetTokenResult(jwt, claims);
            tokenExpiry = now + TOKEN_LIFETIME_SECONDS;
        }
        return token;
    }

    /** Runs work on the main thread later, as the real client answers. */
    static <T> Task<T> onMain(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        TaskExecutors.MAIN_THREAD.execute(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    private static String part(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
