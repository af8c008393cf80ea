/*
 * Deferred step that calls the initializeUser HTTPS callable with an email and the device model,
 * then routes the answer to the referral display. Success goes to a ReferralCodeHandler in mode 0,
 * which reads referralCode from the result and falls back to the Firestore users document when it
 * is blank. Failure goes to ReferralFailureListener in mode 0, bound to the same code view. invoke
 * only starts the call and returns at once; results arrive later through the task listeners.
 */
package vn.ixlavel.myassistant;

import android.content.Context;
import android.os.Build;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.functions.FirebaseFunctions;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

public final class InitializeUserAction implements Function0 {

    public final String email;
    public final Context context;
    public final TextView codeView;
    public final ImageView avatarView;
    public final AuthResultCapture handler;

    public InitializeUserAction(
            String email, Context context, TextView codeView,
            ImageView avatarView, AuthResultCapture handler) {
        this.email = email;
        this.context = context;
        this.codeView = codeView;
        this.avatarView = avatarView;
        this.handler = handler;
    }

    @Override
    public final Object invoke() {
        // Build.MODEL is the platform's end-user device model name, sent under deviceModel.
        String deviceModel = Build.MODEL;

        // Call the initializeUser cloud function with the email and device model
        Task task =
                FirebaseFunctions
                        .getInstance()
                        .getHttpsCallable("initializeUser")
                        .call(
                                MapsKt.hashMapOf(
                                        new Pair("email", email),
                                        new Pair("deviceModel", deviceModel)
                                )
                        );

        // Show the returned referral code, or report the failure
        ReferralCodeHandler codeHandler =
                new ReferralCodeHandler(
                        context,
                        codeView,
                        avatarView,
                        handler,
                        email,
                        0
                );
        // MultiCallbackListener adapts the handler into a success listener; a Task still delivers
        // its result to listeners added after it has completed.
        task.addOnSuccessListener(
                        new MultiCallbackListener(codeHandler, 13)
                )
                .addOnFailureListener(
                        new ReferralFailureListener(codeView, 0)
                );
        return Unit.INSTANCE;
    }
}
