/*
 * A VideoFrameMetadataListener whose one callback has an empty body, so each frame's timestamps
 * and formats are dropped.
 */
package video;

import android.media.MediaFormat;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;

public final class NoOpFrameMetadataListener implements VideoFrameMetadataListener {
    @Override
    public final void e(long presentationTimeUs, long releaseTimeNs, Format format, MediaFormat mediaFormat) {
    }
}
