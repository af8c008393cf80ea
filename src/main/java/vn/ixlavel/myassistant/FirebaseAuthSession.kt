package vn.ixlavel.myassistant

import android.app.Activity
import android.content.Context
import android.util.Log
import app.dao.DaoQueryAction
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.auth.FirebaseAuth

/**
 * Makes sure a Firebase user exists before a call that needs one. Without a Firebase user the
 * last Google account is signed in again silently and its ID token is handed to Firebase; any
 * failure reaches onError as "UNAUTHENTICATED".
 */
object FirebaseAuthSession {

    @JvmStatic
    fun ensureSignedIn(context: Context, action: () -> Any?, onError: (String) -> Unit) {
        if (FirebaseAuth.getInstance().currentUser != null) {
            action()
            return
        }
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(context.getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        GoogleSignIn.getClient(context, gso).silentSignIn()
            .addOnCompleteListener(AuthCompletionListener<GoogleSignInAccount>({ onError(it as String) }, { action() }))
    }

    /** Silent sync for an account that is already signed in to Google; the outcome is only logged. */
    @JvmStatic
    fun signInIfNeeded(activity: Activity) {
        ensureSignedIn(activity, { Log.d("FirebaseAuthSession", "Silent Firebase Auth sync OK") }, { DaoQueryAction(15).invoke(it) })
    }
}
