/*
 * Packs a load event into one Consumer whose int kind chooses between two MediaSourceEventListener
 * callbacks. Each callback gets the dispatcher's two fields, the load event info and the media
 * load data. Kind 0 calls f, and every other value calls O.
 */
package source;

import androidx.media3.common.util.Consumer;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

public final class LoadEventDispatchConsumer implements Consumer {
    /**
     * Set once at construction. For example, kind 2 takes the default branch just as kind 1 does.
     */
    public final int kind;
    public final MediaSourceEventListener.EventDispatcher dispatcher;
    public final LoadEventInfo loadEventInfo;
    public final MediaLoadData mediaLoadData;

    public LoadEventDispatchConsumer(MediaSourceEventListener.EventDispatcher dispatcher, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, int kind) {
        this.kind = kind;
        this.dispatcher = dispatcher;
        this.loadEventInfo = loadEventInfo;
        this.mediaLoadData = mediaLoadData;
    }

    @Override
    public final void accept(Object obj) {
        // The cast happens inside each branch, so a wrong object type fails with
        // ClassCastException whichever kind is set.
        switch (this.kind) {
            case 0:
                ((MediaSourceEventListener) obj).f(this.dispatcher.a, this.dispatcher.b, this.loadEventInfo, this.mediaLoadData);
                return;
            default:
                ((MediaSourceEventListener) obj).O(this.dispatcher.a, this.dispatcher.b, this.loadEventInfo, this.mediaLoadData);
                return;
        }
    }
}
