/*
 * Animation listener that, on each value change, sets layer.x to whether layer.r.l() is exactly 1f
 * and then calls layer.o.invalidateSelf().
 */
package app.layer.listeners;

import com.airbnb.lottie.animation.keyframe.BaseKeyframeAnimation;
import com.airbnb.lottie.model.layer.BaseLayer;

public final class LayerVisibilityListener implements BaseKeyframeAnimation.AnimationListener {

    public final BaseLayer layer;

    public LayerVisibilityListener(BaseLayer layer) {
        this.layer = layer;
    }

    @Override
    public final void onValueChanged() {
        boolean isLayerVisible = layer.r.l() == 1f;
        // The redraw is requested only when the flag flips, so repeated changes that stay on the
        // same side of 1f cause none.
        if (isLayerVisible != layer.x) {
            layer.x = isLayerVisible;
            layer.o.invalidateSelf();
        }
    }
}
