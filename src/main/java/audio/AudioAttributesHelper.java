/*
 * Forwards a spatialization behavior int to an AudioAttributes.Builder without checking or
 * changing the value.
 */
package audio;

import android.media.AudioAttributes;

public abstract class AudioAttributesHelper {
    public static void applySpatializationBehavior(AudioAttributes.Builder builder, int behavior) {
        builder.setSpatializationBehavior(behavior);
    }
}
