/*
 * Callback for a chat quota lookup, carrying the request number it was created with. Only a result
 * whose number still matches the controller's quotaRequestCount is kept. It is stored with its
 * elapsed-realtime time, and the pending flag is cleared. The quota text is then bound through the
 * TextView's post, so binding runs on the thread that owns the view.
 */
package app.overlay;

import android.os.SystemClock;
import android.widget.TextView;


import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import vn.ixlavel.myassistant.ChatQuotaInfo;
import vn.ixlavel.myassistant.overlay.SpeechOverlayController;

public final class SpeechQuotaUpdate implements Function1 {

    public final int requestId;

    public final SpeechOverlayController controller;

    public final TextView textView;

    public SpeechQuotaUpdate(int requestId, SpeechOverlayController speechOverlayController, TextView textView) {
        this.requestId = requestId;
        this.controller = speechOverlayController;
        this.textView = textView;
    }

    @Override
    public final Object invoke(Object obj) {
        ChatQuotaInfo chatQuotaInfo = (ChatQuotaInfo) obj;
        SpeechOverlayController speechOverlayController = this.controller;
        // Ignore results of outdated requests
        if (this.requestId == speechOverlayController.quotaRequestCount) {
            speechOverlayController.quotaRequestPending = false;
            // elapsedRealtime is monotonic and counts deep sleep, so the age of the cached quota
            // does not depend on wall-clock changes.
            speechOverlayController.quotaCheckedAt = SystemClock.elapsedRealtime();
            speechOverlayController.quotaInfo = chatQuotaInfo;
            TextView textView = this.textView;
            textView.post(() -> speechOverlayController.bindQuotaText(textView, chatQuotaInfo));
        }
        return Unit.INSTANCE;
    }
}
