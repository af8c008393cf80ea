/*
 * Ties a FirebaseApp's background-state callbacks to its heartbeat controller, looking the
 * controller up from the app on each qualifying callback rather than holding it.
 */
package firebase;

import com.google.firebase.FirebaseApp;
import com.google.firebase.heartbeatinfo.DefaultHeartBeatController;

public final class AppBackgroundListener implements FirebaseApp.BackgroundStateChangeListener {
    public final FirebaseApp app;

    public AppBackgroundListener(FirebaseApp firebaseApp) {
        this.app = firebaseApp;
    }

    /** Coming back to the foreground records a heartbeat for the app. */
    @Override
    public void onBackgroundStateChanged(boolean background) {
        // A true flag means the app moved to the background, and that case does nothing.
        if (!background) {
            app.get(DefaultHeartBeatController.class).registerHeartBeat();
        }
    }
}
