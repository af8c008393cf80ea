/*
 * Creates a thread for each runnable it is given, always named ExoPlayer:AudioTrackReleaseThread
 * so the thread is easy to spot.
 */
package exoplayer.audio;

import androidx.media3.common.util.Util;

import java.util.concurrent.ThreadFactory;

public final class AudioTrackReleaseThreadFactory implements ThreadFactory {

    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        int i = Util.a_3;
        return new Thread(runnable, "ExoPlayer:AudioTrackReleaseThread");
    }
}
