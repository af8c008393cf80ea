/*
 * Holds one load event's info, media load data and an int. On accept it forwards them, after the
 * dispatcher's two fields, to the given MediaSourceEventListener. The constructor stores the
 * references as passed and copies nothing.
 */
package source;

import androidx.media3.common.util.Consumer;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

public final class LoadEventConsumer implements Consumer {
    public final MediaSourceEventListener.EventDispatcher dispatcher;
    public final LoadEventInfo loadEventInfo;
    public final MediaLoadData mediaLoadData;
    /**
     * Forwarded as the last argument without any check or conversion.
     */
    public final int mediaTime;

    public LoadEventConsumer(MediaSourceEventListener.EventDispatcher eventDispatcher, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, int mediaTime) {
        this.dispatcher = eventDispatcher;
        this.loadEventInfo = loadEventInfo;
        this.mediaLoadData = mediaLoadData;
        this.mediaTime = mediaTime;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        ((MediaSourceEventListener) obj).d(this.dispatcher.a, this.dispatcher.b, this.loadEventInfo, this.mediaLoadData, this.mediaTime);
    }
}
