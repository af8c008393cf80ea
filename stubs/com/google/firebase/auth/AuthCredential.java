// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): the credential that
// GoogleAuthProvider makes from a Google ID token.
package com.google.firebase.auth;

import android.util.Base64;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

public class AuthCredential {
    private final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }

    /**
     * The e-mail the Google ID token carries: a JWT's "email" claim (as Google's tokens carry it),
     * or, for a token that is itself an e-mail address, that address.
     */
    String email() throws FirebaseAuthException {
        String token = idToken == null ? "" : idToken.trim();
        String email = token;
        if (!token.contains("@")) {
            String[] parts = token.split("\\.");
            try {
                byte[] payload = Base64.decode(parts.length == 3 ? parts[1] : "", Base64.URL_SAFE | Base64.NO_WRAP);
                email = new JSONObject(new String(payload, StandardCharsets.UTF_8)).optString("email").trim();
            } catch (Exception e) {
                email = "";
            }
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+")) {
            throw new FirebaseAuthException("ERROR_INVALID_CREDENTIAL", "The supplied auth credential carries no e-mail address.");
        }
        return email;
    }
}
