package app.overlay;

import android.webkit.ValueCallback;

public final class StringValueCallback implements ValueCallback {

    // The received value is ignored
    @Override
    public final void onReceiveValue(Object obj) {
        // A value that is not a String throws ClassCastException.
        String str = (String) obj;
    }
}
