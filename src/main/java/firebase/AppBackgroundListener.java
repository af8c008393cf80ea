package firebase;

import com.google.firebase.FirebaseApp;

/**
 * Background-state listener bound to one FirebaseApp instance.
 */
public final class AppBackgroundListener implements FirebaseApp.BackgroundStateChangeListener {
    public final FirebaseApp app;

    public AppBackgroundListener(FirebaseApp firebaseApp) {
        this.app = firebaseApp;
    }
}
