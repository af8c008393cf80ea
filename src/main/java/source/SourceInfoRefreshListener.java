/*
 * Receives MediaSourceCaller callbacks and forwards each one to a CompositeMediaSource's w method.
 * The call carries a holder object fixed at construction, followed by the reporting source and its
 * timeline.
 */
package source;

import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.source.BaseMediaSource;
import androidx.media3.exoplayer.source.CompositeMediaSource;
import androidx.media3.exoplayer.source.MediaSource;

public final class SourceInfoRefreshListener implements MediaSource.MediaSourceCaller {
    public final CompositeMediaSource source;
    /**
     * Any object is accepted. It is passed back unchanged as the first argument on every callback.
     */
    public final Object holder;

    public SourceInfoRefreshListener(CompositeMediaSource source, Object obj) {
        this.source = source;
        this.holder = obj;
    }

    @Override // androidx.media3.exoplayer.source.MediaSource.MediaSourceCaller
    public final void a(BaseMediaSource mediaSource, Timeline timeline) {
        this.source.w(this.holder, mediaSource, timeline);
    }
}
