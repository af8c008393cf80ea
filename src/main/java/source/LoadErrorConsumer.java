/*
 * Captures one load error's details and, when handed a MediaSourceEventListener, replays them to
 * it after the dispatcher's two stored fields. It implements media3's Consumer, so the listener
 * arrives as a plain Object and is cast before the call.
 */
package source;

import androidx.media3.common.util.Consumer;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

import java.io.IOException;

public final class LoadErrorConsumer implements Consumer {
    public final MediaSourceEventListener.EventDispatcher dispatcher;
    public final IOException error;
    public final LoadEventInfo loadEventInfo;
    public final MediaLoadData mediaLoadData;
    /**
     * Passed through unchanged alongside the IOException, and the consumer inspects neither.
     */
    public final boolean wasCanceled;

    public LoadErrorConsumer(MediaSourceEventListener.EventDispatcher eventDispatcher, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException iOException, boolean wasCanceled) {
        this.dispatcher = eventDispatcher;
        this.loadEventInfo = loadEventInfo;
        this.mediaLoadData = mediaLoadData;
        this.error = iOException;
        this.wasCanceled = wasCanceled;
    }

    /**
     * Throws ClassCastException if the object passed in is not a MediaSourceEventListener.
     */
    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        ((MediaSourceEventListener) obj).I(this.dispatcher.a, this.dispatcher.b, this.loadEventInfo, this.mediaLoadData, this.error, this.wasCanceled);
    }
}
