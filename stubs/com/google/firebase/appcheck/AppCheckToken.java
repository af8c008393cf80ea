// Stand-in for Firebase App Check (com.google.firebase:firebase-appcheck): a token.
package com.google.firebase.appcheck;

public abstract class AppCheckToken {
    public abstract String getToken();
}
