// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): the result type of a
// sign-in task. The app only waits for the task, so the result carries nothing.
package com.google.firebase.auth;

public interface AuthResult {
}
