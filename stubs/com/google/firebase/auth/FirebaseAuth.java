// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth): a plain in-process
// sign-in with Google credentials, one user at a time.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.internal.IdTokenListener;
import com.google.firebase.auth.internal.InternalAuthProvider;
import com.google.firebase.internal.InternalTokenResult;
import com.google.firebase.internal.api.FirebaseNoSignedInUserException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth implements InternalAuthProvider {
    private static FirebaseAuth instance;

    private final List<IdTokenListener> idTokenListeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** The signed-in user, or null. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Signs in the account whose e-mail the credential carries; fails if it carries none. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return FirebaseUser.onMain(() -> {
            // The account is taken from the credential's e-mail with no server check, unlike
            // Firebase Authentication, which verifies the Google ID token with its backend before
            // signing anyone in.
            FirebaseUser user = new FirebaseUser(credential.email());
            currentUser = user;
            notifyIdTokenListeners(user.token(false).getToken());
            return new AuthResult() {
            };
        });
    }

    public void signOut() {
        if (currentUser != null) {
            currentUser = null;
            notifyIdTokenListeners(null);
        }
    }

    @Override
    public Task<GetTokenResult> getAccessToken(boolean forceRefresh) {
        FirebaseUser user = currentUser;
        if (user == null) {
            return Tasks.forException(new FirebaseNoSignedInUserException("Please sign in before trying to get a token."));
        }
        return user.getIdToken(forceRefresh);
    }

    @Override
    public String getUid() {
        FirebaseUser user = currentUser;
        return user == null ? null : user.getUid();
    }

    @Override
    public void addIdTokenListener(IdTokenListener listener) {
        idTokenListeners.add(listener);
    }

    @Override
    public void removeIdTokenListener(IdTokenListener listener) {
        idTokenListeners.remove(listener);
    }

    private void notifyIdTokenListeners(String token) {
        for (IdTokenListener listener : idTokenListeners) {
            TaskExecutors.MAIN_THREAD.execute(() -> listener.onIdTokenChanged(new InternalTokenResult(token)));
        }
    }
}
