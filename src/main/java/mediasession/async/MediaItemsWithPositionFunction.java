/*
 * Pairs a list of media items, received as the function input, with a start index and start
 * position fixed at construction. It returns them as a MediaSession.MediaItemsWithStartPosition
 * inside the future from Futures.d.
 */
package mediasession.async;

import androidx.media3.session.MediaSession;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

public final class MediaItemsWithPositionFunction implements AsyncFunction {
    public final int startIndex;
    public final long startPositionMs;

    public MediaItemsWithPositionFunction(int i, long j) {
        this.startIndex = i;
        this.startPositionMs = j;
    }

    @Override // com.google.common.util.concurrent.AsyncFunction
    public final ListenableFuture apply(Object obj) {
        // The input is cast to List, so a non-list input throws ClassCastException here.
        List list = (List) obj;
        return Futures.d(new MediaSession.MediaItemsWithStartPosition(list, this.startIndex, this.startPositionMs));
    }
}
