/*
 * A Runnable that delivers an int count and a long time to a video EventDispatcher's listener,
 * picking the callback by kind. The two constructors differ only in parameter order. The
 * (dispatcher, int, long) form gives kind 0 and calls x, and the (dispatcher, long, int) form
 * gives kind 1 and calls i.
 */
package video;

import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

public final class VideoDispatchRunnable implements Runnable {
    public final int kind;
    public final VideoRendererEventListener.EventDispatcher dispatcher;
    public final int count;
    public final long timeMs;

    public VideoDispatchRunnable(VideoRendererEventListener.EventDispatcher eventDispatcher, int count, long timeMs) {
        this.kind = 0;
        this.dispatcher = eventDispatcher;
        this.count = count;
        this.timeMs = timeMs;
    }

    /**
     * The swapped parameter order alone selects kind 1, and both callbacks still receive count
     * first and timeMs second.
     */
    public VideoDispatchRunnable(VideoRendererEventListener.EventDispatcher eventDispatcher, long timeMs, int count) {
        this.kind = 1;
        this.dispatcher = eventDispatcher;
        this.timeMs = timeMs;
        this.count = count;
    }

    @Override
    public final void run() {
        // Fails with NullPointerException before either callback if the dispatcher is null.
        dispatcher.getClass();
        switch (kind) {
            case 0:
                int i = Util.a_3;
                dispatcher.b.x(count, timeMs);
                break;
            default:
                int i2 = Util.a_3;
                dispatcher.b.i(count, timeMs);
                break;
        }
    }
}
