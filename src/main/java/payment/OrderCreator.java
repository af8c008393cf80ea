/*
 * Runs as a no-argument Kotlin function that calls the Firebase callable function createOrder to
 * create a payment order. It sends the amount and the trimmed package type as a map. It then
 * attaches a success listener built from the failure callback, app context and success callback,
 * and a failure listener given the manager, failure callback and context. invoke returns Unit at
 * once, and the outcome arrives later through those listeners.
 */
package payment;

import app.callbacks.CallbackAdapter;
import app.dao.SongQueryOrPayOsCheckout;

import android.content.Context;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import vn.ixlavel.myassistant.payment.PayOSPaymentManager;

public final class OrderCreator implements Function0 {
    public final PayOSPaymentManager manager;
    public final Context appContext;
    public final int amount;
    public final String packageType;
    public final Function0 onSuccess;
    public final Function1 onFailure;

    public OrderCreator(PayOSPaymentManager manager, Context appContext, int amount, String packageType, Function0 onSuccess, Function1 onFailure) {
        this.manager = manager;
        this.appContext = appContext;
        this.amount = amount;
        this.packageType = packageType;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override
    public final Object invoke() {
        // packageType is trimmed of surrounding whitespace, so " basic " is sent as "basic", and
        // the amount is boxed as an Integer.
        HashMap data = MapsKt.hashMapOf(new Pair[]{new Pair("amount", Integer.valueOf(this.amount)), new Pair("packageType", StringsKt.trim(this.packageType).toString())});
        Task task = this.manager.functions.getHttpsCallable("createOrder").call(data);
        SongQueryOrPayOsCheckout onOrderCreated = new SongQueryOrPayOsCheckout(this.onFailure, this.appContext, this.onSuccess, 1);
        // addOnSuccessListener returns the same Task, so the chained failure listener attaches to
        // the very call made above.
        task.addOnSuccessListener(new CallbackAdapter(onOrderCreated, 18)).addOnFailureListener(new CreateOrderFailureListener(this.manager, this.onFailure, this.appContext));
        return Unit.INSTANCE;
    }
}
