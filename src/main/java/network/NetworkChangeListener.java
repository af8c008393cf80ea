/*
 * Keeps a DefaultBandwidthMeter as a NetworkTypeObserver listener, and the meter reference is set
 * once in the constructor and never reassigned.
 */
package network;

import androidx.media3.common.util.NetworkTypeObserver;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

public final class NetworkChangeListener implements NetworkTypeObserver.Listener {
    public final DefaultBandwidthMeter bandwidthMeter;

    public NetworkChangeListener(final DefaultBandwidthMeter defaultBandwidthMeter) {
        this.bandwidthMeter = defaultBandwidthMeter;
    }
}
