/*
 * Turns a lookup result into a referral code in the UI, falling back step by step when none is
 * found. Mode 0 reads referralCode from an initializeUser callable result; if it is blank, it
 * loads the users document for userId and hands it to ReferralResultHandler. The default mode
 * reads referralCode from a Firestore document; if it is blank, it passes an InitializeUserAction
 * to FirebaseAuthSession.ensureSignedIn, and that action calls the function and comes back here in
 * mode 0. A non-blank trimmed code goes to ReferralUi.showReferral with the same views and
 * handler.
 */
package vn.ixlavel.myassistant;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

public final class ReferralCodeHandler implements Function1 {

    public final int mode;
    public final Context context;
    public final TextView codeView;
    public final ImageView avatarView;
    public final AuthResultCapture handler;
    public final String userId;

    public ReferralCodeHandler(Context context, TextView codeView, ImageView avatarView,
                               AuthResultCapture handler, String userId, int mode) {
        this.mode = mode;
        this.context = context;
        this.codeView = codeView;
        this.avatarView = avatarView;
        this.handler = handler;
        this.userId = userId;
    }

    @Override
    public final Object invoke(Object o) {
        switch (mode) {
            case 0 -> {
                Object result = ((HttpsCallableResult) o).getData();
                // A non-map result, a missing key and a non-string value all end as an empty code,
                // which sends this mode to the Firestore fallback.
                Map<?, ?> data = result instanceof Map<?, ?> map ? map : null;
                Object codeObj = data != null ? data.get("referralCode") : null;
                String raw = codeObj instanceof String s ? s : null;
                // Trimming makes a whitespace-only value count as missing: "   " becomes "" with
                // length 0.
                String code = raw != null ? StringsKt.trim((CharSequence) raw).toString() : "";
                int len = code.length();

                if (len > 0) {
                    ReferralUi.showReferral(code, codeView, avatarView, handler);
                } else {
                    // userId is the document id in the users collection; when this handler is
                    // built by InitializeUserAction, it holds that action's email.
                    Task<DocumentSnapshot> docTask = FirebaseFirestore
                            .getInstance()
                            .collection("users")
                            .document(userId)
                            .get();

                    ReferralResultHandler referralHandler =
                            new ReferralResultHandler(context, codeView, avatarView, handler);
                    // The fetched document goes to ReferralResultHandler mode 1, which either
                    // shows the code or sets the load-failed text, so the fallback chain ends
                    // there and cannot loop.
                    docTask.addOnSuccessListener(new MultiCallbackListener(referralHandler, 14))
                            .addOnFailureListener(
                                    new ReferralFailureListener(codeView, 1)
                            );
                }

                return Unit.INSTANCE;
            }

            default -> {
                // Lấy referral code từ Firestore document
                String raw = ((DocumentSnapshot) o).getString("referralCode");

                // getString gives null for a missing field, and both null and whitespace-only
                // values end with length 0.
                String code = raw != null ? StringsKt.trim((CharSequence) raw).toString() : null;
                int len = code != null ? code.length() : 0;

                if (len > 0) {
                    ReferralUi.showReferral(code, codeView, avatarView, handler);
                } else {
                    // With no code in the document, the deferred InitializeUserAction asks the
                    // server for one and its result returns through mode 0; a CallbackDispatcher
                    // in mode 6 on the code view is passed as the other callback.
                    FirebaseAuthSession.ensureSignedIn(
                            context,
                            new InitializeUserAction(
                                    userId,
                                    context,
                                    codeView,
                                    avatarView,
                                    handler
                            ),
                            (Function1) new CallbackDispatcher(codeView, 6)
                    );
                }
                return Unit.INSTANCE;
            }
        }
    }
}
