/*
 * A Runnable whose int kind selects one of three actions. Kind 0 does nothing, and kind 1 clears
 * BootReceiver's shared bootScheduled flag. Any other kind calls MyApp's ensureHeavyInit with the
 * reason "timeout_fallback".
 */
package video;

import androidx.media3.exoplayer.video.PlaybackVideoGraphWrapper;

import vn.ixlavel.myassistant.BootReceiver;
import vn.ixlavel.myassistant.MyApp;

public final class BootTimeoutTask implements Runnable {
    public final int kind;

    public BootTimeoutTask(int kind) {
        this.kind = kind;
    }

    /**
     * The wrapper argument is not stored, and this constructor simply makes the kind 0 task.
     */
    public BootTimeoutTask(PlaybackVideoGraphWrapper playbackVideoGraphWrapper) {
        this.kind = 0;
    }

    private final void reset() {
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                return;
            case 1:
                BootReceiver.bootScheduled.set(false);
                return;
            default:
                MyApp.Companion.ensureHeavyInit("timeout_fallback");
                return;
        }
    }
}
