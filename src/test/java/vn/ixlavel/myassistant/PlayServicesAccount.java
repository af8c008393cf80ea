package vn.ixlavel.myassistant;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Google Play services, a host, as Robolectric stands in for it: the Google account signed in on
 * the phone (or none) and the OAuth access tokens Play services hands out for it.
 */
public final class PlayServicesAccount {
    private static volatile GoogleSignInAccount signedIn;
    private static volatile boolean scopesGranted;

    private PlayServicesAccount() {
    }

    /** The user has signed in with this Google account (null: nobody is signed in). */
    public static void signIn(String email) {
        signedIn = email == null ? null : GoogleSignInAccount.fromAccount(new Account(email, "com.google"));
        scopesGranted = true;
    }

    /** Signed in, but the user has not yet granted the app the scopes it asks tokens for. */
    public static void signInWithoutConsent(String email) {
        signIn(email);
        scopesGranted = false;
    }

    /** Play services' screen where the user grants a scope. */
    public static Intent consentScreen() {
        return new Intent().setClassName("com.google.android.gms", "com.google.android.gms.auth.ConsentActivity");
    }

    @Implements(GoogleSignIn.class)
    public static class ShadowGoogleSignIn {
        @Implementation
        protected static GoogleSignInAccount getLastSignedInAccount(Context context) {
            return signedIn;
        }
    }

    @Implements(GoogleAuthUtil.class)
    public static class ShadowGoogleAuthUtil {
        @Implementation
        protected static String getToken(Context context, Account account, String scope) throws GoogleAuthException {
            GoogleSignInAccount user = signedIn;
            if (user == null || !account.name.equals(user.getEmail())) {
                throw new GoogleAuthException("BadAuthentication");
            }
            if (!scopesGranted) {
                throw new UserRecoverableAuthException("NeedPermission", consentScreen());
            }
            return "ya29.standin-" + Integer.toHexString((account.name + scope).hashCode());
        }
    }
}
