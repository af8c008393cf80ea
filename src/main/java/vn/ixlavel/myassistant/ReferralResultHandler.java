/*
 * Handles a Firestore DocumentSnapshot in one of two modes, chosen by which constructor was used.
 * Mode 0 merges the email and device model into a given document and adds the signup time only
 * when the snapshot shows the document does not exist yet. Mode 1 reads and trims referralCode,
 * then shows it through ReferralUi or puts the load-failed text in the code view. The three Object
 * fields are shared by both modes and cast back to each mode's types in invoke.
 */
package vn.ixlavel.myassistant;

import android.content.Context;
import android.os.Build;
import android.widget.ImageView;
import android.widget.TextView;

import app.callbacks.MultiTypeCallback;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.SetOptions;

import java.util.HashMap;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class ReferralResultHandler implements Function1 {

    public final int mode;
    /**
     * Holds the email in mode 0 and the code TextView in mode 1; the next two fields pair up the
     * same way: signup time or avatar view, then document reference or handler.
     */
    public final Object emailOrView;
    public final Object signupTimeOrImage;
    public final Object docOrHandler;

    public ReferralResultHandler(String email, String signupTime, DocumentReference doc) {
        mode = 0;
        this.emailOrView = email;
        this.signupTimeOrImage = signupTime;
        this.docOrHandler = doc;
    }

    public ReferralResultHandler(Context context, TextView codeView, ImageView avatarView, AuthResultCapture handler) {
        mode = 1;
        this.emailOrView = codeView;
        this.signupTimeOrImage = avatarView;
        this.docOrHandler = handler;
    }

    @Override
    public final Object invoke(Object o) {
        DocumentSnapshot snapshot = (DocumentSnapshot) o;
        switch (mode) {
            case 0 -> {
                HashMap map = MapsKt.hashMapOf(
                        new Pair("email", (String) emailOrView),
                        new Pair("device_model", Build.MODEL)
                );

                // With SetOptions.merge, fields not in the map are left as they are, so an
                // existing document keeps its original signup_time.
                if (!snapshot.exists()) {
                    map.put("signup_time", (String) signupTimeOrImage);
                }

                Task<Void> task = ((DocumentReference) docOrHandler).set(map, SetOptions.merge());
                CallbackDispatcher callback = new CallbackDispatcher(snapshot, 0);
                // Success goes to a CallbackDispatcher in mode 0 that holds the snapshot; failure
                // goes to MultiTypeCallback 17.
                task.addOnSuccessListener(
                                new MultiCallbackListener(callback, 0)
                        )
                        .addOnFailureListener(
                                new MultiTypeCallback(17)
                        );

                return Unit.INSTANCE;
            }

            default -> {
                String raw = snapshot.getString("referralCode");
                String code = raw != null ? StringsKt.trim((CharSequence) raw).toString() : null;
                int len = code != null ? code.length() : 0;

                // e.g. "  AB12 " trims to "AB12" with length 4 and is shown; a missing field or
                // only spaces sets the failure text.
                if (len > 0) {
                    ReferralUi.showReferral(code, (TextView) emailOrView, (ImageView) signupTimeOrImage, (AuthResultCapture) docOrHandler);
                } else {
                    ((TextView) emailOrView).setText(R.string.referral_code_load_failed);
                }

                return Unit.INSTANCE;
            }
        }
    }
}
