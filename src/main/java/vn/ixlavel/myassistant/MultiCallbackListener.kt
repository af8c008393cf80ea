/*
 * Implements four listener interfaces in one class, using a fixed kind to decide what the stored
 * target is and how each event is handled. Successes go to the target's invoke, with the target
 * cast to the type tied to that kind. Failures either log an AppPreferences error (kind 3) or turn
 * the exception into an error string for a LoginResultHandler. Activity results drive image
 * loading, permission checks or an APK install. Auth completion becomes a Boolean for a
 * LoginResultHandler. A target whose type does not match the kind throws ClassCastException when
 * the event arrives.
 */
package vn.ixlavel.myassistant

import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultCallback
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.functions.FirebaseFunctionsException
import app.dao.DaoQueryAction as TaskSuccessHandler

/**
 * Task and activity-result listener that routes each result to a handler selected by [kind].
 */
class MultiCallbackListener(
    private val target: Any,
    private val kind: Int
) : OnSuccessListener<Any?>, OnFailureListener, ActivityResultCallback<Any?>, OnCompleteListener<AuthResult> {
    /**
     * Every branch only forwards the raw result to the target's invoke. Kinds 0 and 11, 5 and 6,
     * and 1 and 14 share target types, and any unlisted kind, such as 12 or 16, is treated as a
     * ReferralCodeHandler.
     */
    override fun onSuccess(o: Any?) {
        when (kind) {
            0 -> { val anObject = (target as CallbackDispatcher)
                anObject.invoke(o) }
            1 -> { val anObject = target as ReferralResultHandler
                anObject.invoke(o) }
            2 -> { val anObject = target as TaskSuccessHandler
                anObject.invoke(o) }
            4 -> { val anObject = target as FirebaseTokenStreamHandler
                anObject.invoke(o) }
            5 -> { val anObject = target as ChatResponseHandler
                anObject.invoke(o) }
            6 -> { val anObject = target as ChatResponseHandler
                anObject.invoke(o) }
            7 -> { val anObject = target as ChatQuotaCheck
                anObject.invoke(o) }
            8 -> { val anObject = target as QuotaUpdateCallback
                anObject.invoke(o) }
            11 -> { val anObject = target as CallbackDispatcher
                anObject.invoke(o) }
            13 -> { val anObject = target as ReferralCodeHandler
                anObject.invoke(o) }
            14 -> { val anObject = target as ReferralResultHandler
                anObject.invoke(o) }
            else -> { val anObject = target as ReferralCodeHandler
                anObject.invoke(o) }
        }
    }

    override fun onFailure(e: Exception) {
        val anObject = target
        when (kind) {
            3 -> {
                Log.w("AppPreferences", "initializeUser failed", e)
                val preferences = anObject as AppPreferences
                // Kind 3 logs both to Logcat and through Logger with the preferences' context;
                // nothing else is notified.
                Logger.log(preferences.context, "AppPreferences", "initializeUser failed: $e")
            }
            else -> {
                Log.w("ReferralManager", "applyReferralCode failed", e)
                val functionsException = e as? FirebaseFunctionsException
                // A non-functions exception yields null here, so message becomes empty and the
                // code branch below decides.
                val message = functionsException?.message?.trim() ?: ""
                // A blank trimmed server message falls back first to the error code, then to the
                // exception's own message, then to a fixed message. For example, a
                // FirebaseFunctionsException with an empty message and code UNAUTHENTICATED gives
                // "UNAUTHENTICATED", while a plain IOException("timeout") gives "timeout".
                val error = if (message.length <= 0) {
                    val code = functionsException?.code
                    when (code?.toString()?.lowercase()) {
                        "unauthenticated" -> "UNAUTHENTICATED"
                        else -> e.message ?: "Không áp dụng được mã giới thiệu"
                    }
                } else {
                    message
                }
                val handler = anObject as LoginResultHandler
                handler.invoke(error)
            }
        }
    }

    override fun onActivityResult(result: Any?) {
        when (kind) {
            9 -> {
                // A null Uri, as when the picker is cancelled, leaves the activity unchanged.
                val uri = result as Uri?
                if (uri != null) {
                    val activity = target as ImageCropActivity
                    val imageView = activity.imageView
                    imageView.setImageURI(uri)
                    // The stream is decoded into the activity's bitmap for later cropping. On any
                    // exception the user is told and the activity finishes with a null result, but
                    // the overlay and button below are still made visible.
                    try { val `is` = activity.contentResolver.openInputStream(uri); activity.bitmap = BitmapFactory.decodeStream(`is`); `is`?.close() } catch (e: Exception) { e.printStackTrace(); Toast.makeText(activity, activity.getString(R.string.image_load_failed), Toast.LENGTH_SHORT).show(); activity.finishWithResult(null) }
                    val cropOverlayView = activity.cropOverlayView
                    cropOverlayView.setVisibility(View.VISIBLE)
                    val cropButton = activity.cropButton
                    cropButton.setVisibility(View.VISIBLE)
                }
            }
            10 -> {
                val activity = target as MusicActivity
                // Overlay permission and media permission are checked independently, so one result
                // can trigger both callbacks or neither.
                if (Settings.canDrawOverlays(activity)) {
                    activity.onOverlayPermissionGranted()
                }
                if (PermissionHelper.hasRequiredPermissions(activity)) {
                    // Audio read permission differs from API 33 on
                    val audioGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ContextCompat.checkSelfPermission(activity, "android.permission.READ_MEDIA_AUDIO") == PackageManager.PERMISSION_GRANTED
                    } else {
                        ContextCompat.checkSelfPermission(activity, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED
                    }
                    // The activity receives true only if the version-specific audio permission is
                    // granted, even after hasRequiredPermissions passed.
                    activity.onPermissionResult(audioGranted)
                }
            }
            else -> {
                val activity = target as UpdatePromptActivity
                // Any other kind treats the result as a cue to install the already downloaded APK.
                // Install-permission handling goes to InstallPermissionHandler kind 0.
                AppUpdateManager.installDownloadedApk(activity, InstallPermissionHandler(activity, 0))
            }
        }
    }

    override fun onComplete(task: Task<AuthResult>) {
        val anObject = target as LoginResultHandler
        if (task.isSuccessful) {
            // The user is read from the FirebaseAuth singleton rather than from the task result,
            // only for logging.
            val firebaseUser = FirebaseAuth.getInstance().currentUser
            Logger.logMessage("GoogleSignIn", "Firebase Auth OK " + firebaseUser?.email + ", uid=" + firebaseUser?.uid)
            anObject.invoke(true)
        } else {
            Logger.logMessage("GoogleSignIn", "Firebase Auth failed: " + task.exception?.message)
            anObject.invoke(false)
        }
    }

    /**
     * Creates a kind 12 listener, which reaches the ReferralCodeHandler cast on success and the
     * LoginResultHandler error path on failure. The manager argument is not stored.
     */
    constructor(onResult: LoginResultHandler, manager: ReferralManager) : this(onResult, 12)
}
