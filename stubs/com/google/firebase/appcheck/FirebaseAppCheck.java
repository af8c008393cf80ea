// Stand-in for Firebase App Check (com.google.firebase:firebase-appcheck): a token provider that
// answers a random token, kept for an hour unless a refresh is forced.
package com.google.firebase.appcheck;

import android.util.Base64;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.TaskExecutors;
import java.security.SecureRandom;

public class FirebaseAppCheck {
    private static final long TOKEN_LIFETIME_MILLIS = 3_600_000;
    private static FirebaseAppCheck instance;

    private final SecureRandom random = new SecureRandom();
    private AppCheckToken token;
    private long tokenExpiry;

    public static synchronized FirebaseAppCheck getInstance() {
        if (instance == null) {
            instance = new FirebaseAppCheck();
        }
        return instance;
    }

    public Task<AppCheckToken> getAppCheckToken(boolean forceRefresh) {
        TaskCompletionSource<AppCheckToken> source = new TaskCompletionSource<>();
        TaskExecutors.MAIN_THREAD.execute(() -> {
            synchronized (this) {
                long now = System.currentTimeMillis();
                if (forceRefresh || token == null || now >= tokenExpiry) {
                    // The token here is a random local string, unlike Firebase App Check, whose
                    // tokens come from its backend after an attestation provider has checked the
                    // app.
                    byte[] bytes = new byte[32];
                    random.nextBytes(bytes);
                    String value = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                    token = new AppCheckToken() {
                        @Override
                        public String getToken() {
                            return value;
                        }
                    };
                    tokenExpiry = now + TOKEN_LIFETIME_MILLIS;
                }
                source.setResult(token);
            }
        });
        return source.getTask();
    }
}
