/*
 * Chains a silent Google sign-in into Firebase authentication, with kind selecting the stage.
 * Stage 0 takes the Google account's ID token and starts signInWithCredential, attaching a new
 * stage-1 listener that carries the same target and callback. Stage 1 invokes target as the
 * success action. Each failed step in onComplete reports "UNAUTHENTICATED" through callback. The
 * failure handler instead treats target as AppPreferences and forwards the exception itself.
 */
package vn.ixlavel.myassistant

import android.util.Log
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider

class AuthCompletionListener<T>(private val target: Any?, private val kind: Int, private val callback: (Any?) -> Unit) : OnCompleteListener<T>, OnFailureListener {
    /**
     * Builds the stage-0 listener. onSuccess becomes target, so it runs only after Firebase
     * sign-in succeeds.
     */
    constructor(callback: (Any?) -> Unit, onSuccess: () -> Unit) : this(onSuccess, 0, callback)

    override fun onComplete(task: Task<T>) {
        when (kind) {
            0 -> {
                if (!task.isSuccessful) {
                    Log.w("FirebaseAuthSession", "silentSignIn failed", task.exception)
                    callback.invoke("UNAUTHENTICATED")
                } else {
                    val account = task.result as GoogleSignInAccount?
                    val idToken = account?.idToken
                    // A null account, a null token and a blank token all take the else branch,
                    // since no credential can be built from them.
                    if (!idToken.isNullOrBlank()) {
                        val onSuccess = target as Function0<*>
                        val credential = GoogleAuthProvider.getCredential(idToken, null)
                        FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener(AuthCompletionListener(onSuccess, 1, callback))
                    } else {
                        Log.w("FirebaseAuthSession", "silentSignIn returned empty idToken")
                        callback.invoke("UNAUTHENTICATED")
                    }
                }
            }
            else -> {
                if (task.isSuccessful) {
                    val user = FirebaseAuth.getInstance().currentUser
                    Log.d("FirebaseAuthSession", "Firebase Auth OK: " + user?.email)
                    (target as Function0<*>).invoke()
                } else {
                    Log.w("FirebaseAuthSession", "signInWithCredential failed", task.exception)
                    callback.invoke("UNAUTHENTICATED")
                }
            }
        }
    }

    override fun onFailure(e: Exception) {
        Logger.log((target as AppPreferences).context, "AppPreferences", "Error updating search history: $e")
        callback.invoke(e)
    }
}
