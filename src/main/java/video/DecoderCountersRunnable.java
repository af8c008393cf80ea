/*
 * A Runnable that reports a DecoderCounters object to the listener held in a video
 * EventDispatcher, choosing between two listener callbacks by an int kind. Kind 0 calls the
 * listener's g with the counters. Any other kind first takes and releases the counters' monitor,
 * then calls p.
 */
package video;

import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

public final class DecoderCountersRunnable implements Runnable {
    public final int kind;
    public final VideoRendererEventListener.EventDispatcher dispatcher;
    public final DecoderCounters counters;

    public DecoderCountersRunnable(VideoRendererEventListener.EventDispatcher dispatcher, DecoderCounters counters, int kind) {
        this.kind = kind;
        this.dispatcher = dispatcher;
        this.counters = counters;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Throws NullPointerException here if the dispatcher is null, before its listener
                // is read.
                this.dispatcher.getClass();
                int i = Util.a_3;
                this.dispatcher.b.g(this.counters);
                return;
            default:
                VideoRendererEventListener.EventDispatcher dispatcher = this.dispatcher;
                DecoderCounters counters = this.counters;
                dispatcher.getClass();
                // Take the counters' lock so earlier updates are visible before reporting
                synchronized (counters) {
                }
                // The listener is read after the monitor is released, so the callback runs without
                // holding the counters' lock.
                final VideoRendererEventListener eventListener = dispatcher.b;
                int i2 = Util.a_3;
                eventListener.p(counters);
                return;
        }
    }
}
