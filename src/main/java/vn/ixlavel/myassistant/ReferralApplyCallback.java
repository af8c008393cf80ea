/*
 * Success callback for applying a referral code. It takes a nullable new balance and the referrer
 * reward, re-enables the button, updates the stored balance when one was returned, shows a long
 * toast with the reward formatted into referral_apply_success, and dismisses the dialog.
 */
package vn.ixlavel.myassistant;

import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ReferralApplyCallback implements Function2 {

    public final Button button;
    public final AppCompatActivity activity;
    public final AlertDialog dialog;

    public ReferralApplyCallback(Button button, AppCompatActivity activity, AlertDialog dialog) {
        this.button = button;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final Object invoke(Object o, Object o1) {
        Integer balance = (Integer) o;
        // Unboxing here throws NullPointerException if o1 is null, while the balance may be null.
        int referrerReward = (Integer) o1;

        // The button is re-enabled before anything else, so it is usable again even if a later
        // step throws.
        button.setEnabled(true);

        if (balance != null) {
            ChatQuotaHelper.updateBalance(balance, null);
        }

        String text = activity.getString(R.string.referral_apply_success, referrerReward);

        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();

        dialog.dismiss();

        return Unit.INSTANCE;
    }
}
