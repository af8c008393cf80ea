/*
 * Wraps a FirebaseAuthCredentialsProvider as an IdTokenListener, kept in a final field. The class
 * declares no methods of its own.
 */
package com.google.firebase.firestore.auth;

import com.google.firebase.auth.internal.IdTokenListener;

public final class AuthTokenListener implements IdTokenListener {
    public final FirebaseAuthCredentialsProvider provider;

    public AuthTokenListener(FirebaseAuthCredentialsProvider provider) {
        this.provider = provider;
    }
}
