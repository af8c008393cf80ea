/*
 * Wraps a no-argument action whose kind picks one of three jobs, with its inputs kept in four
 * untyped fields that invoke casts back for that kind. Kind 0 passes a Spotify choice to the
 * CommandProcessor owner and returns that call's result. Kind 1 calls the applyReferralCode cloud
 * function and attaches success and failure listeners. Any other kind saves the email, looks up
 * the user's Firestore document, calls initializeUser and refreshes the account display and the
 * Spotify allowed-email list. What each constructor stores must match the casts in invoke, or
 * invoke throws ClassCastException.
 */
package vn.ixlavel.myassistant

import android.os.Build
import android.util.Log
import app.callbacks.MultiTypeCallback
import app.dao.DaoQueryAction as TaskSuccessHandler
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import vn.ixlavel.myassistant.music.MusicPlaybackCoordinator
import vn.ixlavel.myassistant.music.spotify.SpotifyAccessStore
import vn.ixlavel.myassistant.music.spotify.SpotifySearchItem

/**
 * Tác vụ không tham số; [kind] 0: chọn bài Spotify, 1: áp dụng mã giới thiệu,
 * 2: lưu thông tin người dùng mới sau khi đăng nhập.
 */
class AsyncActionTask : Function0<Any?> {
    /**
     * Values 0 and 1 pick their own branches, and every other value goes to the new-user branch.
     */
    private val kind: Int
    private val owner: Any
    private val value: Any
    private val callback: Any
    private val extra: Any

    /**
     * Because callback is a Function2 here, this constructor only fits kinds 0 and 1: the user
     * branch casts callback to String.
     */
    constructor(owner: Any, value: Any, callback: Function2<*, *, *>, extra: Any, kind: Int) {
        this.kind = kind
        this.owner = owner
        this.value = value
        this.callback = callback
        this.extra = extra
    }

    /**
     * For kind 2, value holds the email, callback holds the signup time and extra holds the account.
     * invoke casts them back in exactly this layout.
     */
    constructor(activity: SettingsActivity, email: String, signupTime: String, account: GoogleSignInAccount) {
        this.kind = 2
        this.owner = activity
        this.value = email
        this.callback = signupTime
        this.extra = account
    }

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val choice = value as SpotifySearchItem
                val onPlay = callback as Function2<Any?, Any?, Any?>
                // The owner must be a CommandProcessor, and its return value becomes the result of
                // invoke.
                return (owner as CommandProcessor).onSpotifyChoiceSelected(
                    choice, onPlay, extra as MusicPlaybackCoordinator.Outcome.SpotifyNeedChoice
                )
            }
            1 -> {
                val referralCode = value as String
                val map = hashMapOf("code" to referralCode)
                // The call runs asynchronously, so invoke returns Unit before the referral result
                // arrives, and only the listeners see the outcome.
                val task = (owner as ReferralManager).functions.getHttpsCallable("applyReferralCode").call(map)
                val onSuccess = CallbackDispatcher(callback as ReferralApplyCallback, 5)
                task.addOnSuccessListener(MultiCallbackListener(onSuccess, 11))
                    .addOnFailureListener(MultiCallbackListener(extra as LoginResultHandler, owner as ReferralManager))
                return Unit
            }
            else -> {
                val deviceModel = Build.MODEL
                val activity = owner as SettingsActivity
                val signupTime = callback as String
                val email = value as String
                Log.d("saveNewUserInfo Firestore", "email = $email")
                // The email is written to preferences before any network call, and apply queues
                // the write without waiting for it.
                val editor = activity.prefs.preferences.edit()
                editor.putString("USER_EMAIL", email)
                editor.apply()
                val sanitizedEmail = email.trim().lowercase()
                val docRef = FirebaseFirestore.getInstance().collection("users").document(sanitizedEmail)
                docRef.get()
                    .addOnSuccessListener(MultiCallbackListener(ReferralResultHandler(email, signupTime, docRef), 1))
                    .addOnFailureListener(MultiTypeCallback(18))
                // Only spaces are replaced, so "Pixel 7 Pro" becomes "Pixel_7_Pro".
                val normalizedModel = deviceModel.trim().replace(" ", "_")
                val data = hashMapOf<String, Any>("deviceModel" to normalizedModel)
                // Chưa đăng nhập Firebase thì gửi kèm email
                if (FirebaseAuth.getInstance().currentUser == null) {
                    data["email"] = email.trim().lowercase()
                }
                // This call starts without waiting for the document read above, so the two can
                // finish in either order.
                FirebaseFunctions.getInstance().getHttpsCallable("initializeUser").call(data)
                    .addOnSuccessListener(MultiCallbackListener(TaskSuccessHandler(14), 2))
                    .addOnFailureListener(MultiCallbackListener(activity.prefs, 3))
                // The account is shown at once, without waiting for either Firebase task.
                activity.displayUserInfo(extra as GoogleSignInAccount)
                SpotifyAccessStore.refreshAllowedEmails(activity, null)
                return Unit
            }
        }
    }
}
