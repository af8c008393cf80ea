/*
 * Receives a parsed place's name, address and coordinates, logs each one under the MapsParser tag,
 * then hands them to the activity's UI thread wrapped in an OperationOrAddressDialog. It returns
 * Unit, as Kotlin callers of a Function4 expect.
 */
package vn.ixlavel.myassistant;

import android.util.Log;

import com.google.firebase.firestore.core.OperationOrAddressDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

public final class PlaceParseCallback implements Function4 {

    public final ShareReceiverActivity activity;

    public PlaceParseCallback(ShareReceiverActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3, Object obj4) {
        // A null argument passes the casts and is logged as "null".
        String name = (String) obj;
        String address = (String) obj2;
        Double latitude = (Double) obj3;
        Double longitude = (Double) obj4;

        Log.d("MapsParser", "Tên: " + name);
        Log.d("MapsParser", "Địa chỉ: " + address);
        Log.d("MapsParser", "Lat: " + latitude + ", Lng: " + longitude);

        // runOnUiThread runs the runnable at once if called on the UI thread, and otherwise posts
        // it there.
        activity.runOnUiThread(new OperationOrAddressDialog(
                name, latitude, longitude, activity, address, 2));

        return Unit.INSTANCE;
    }
}
