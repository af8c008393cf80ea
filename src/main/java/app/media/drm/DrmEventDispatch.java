/*
 * Runnable that delivers one DRM session event to a listener, passing the dispatcher's windowIndex
 * and mediaPeriodId. The kind chosen at construction picks the listener method: 0 calls e, 1 calls
 * h, and any other value calls c. Each run makes exactly one listener call.
 */
package app.media.drm;

import androidx.media3.exoplayer.drm.DrmSessionEventListener;

public final class DrmEventDispatch implements Runnable {

    public final int kind;

    public final DrmSessionEventListener.EventDispatcher dispatcher;

    /**
     * Typed as Object but set only from a DrmSessionEventListener parameter, so the casts in run
     * cannot fail.
     */
    public final Object listener;

    public DrmEventDispatch(DrmSessionEventListener.EventDispatcher eventDispatcher, DrmSessionEventListener drmSessionEventListener, int i) {
        this.kind = i;
        this.dispatcher = eventDispatcher;
        this.listener = drmSessionEventListener;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                DrmSessionEventListener.EventDispatcher eventDispatcher = this.dispatcher;
                ((DrmSessionEventListener) this.listener).e(eventDispatcher.windowIndex, eventDispatcher.mediaPeriodId);
                return;
            case 1:
                DrmSessionEventListener.EventDispatcher eventDispatcher2 = this.dispatcher;
                ((DrmSessionEventListener) this.listener).h(eventDispatcher2.windowIndex, eventDispatcher2.mediaPeriodId);
                return;
            default:
                DrmSessionEventListener.EventDispatcher eventDispatcher3 = this.dispatcher;
                ((DrmSessionEventListener) this.listener).c(eventDispatcher3.windowIndex, eventDispatcher3.mediaPeriodId);
                return;
        }
    }
}
