/*
 * Relays each animator frame by kind: kind 0 applies the animated Int color to a GradientDrawable
 * and stores it in the controller's deleteZoneColor, and other kinds forward the frame to a
 * ViewPropertyAnimatorUpdateListener together with a View.
 */
package app.overlay

import android.animation.ValueAnimator
import android.graphics.drawable.GradientDrawable

import androidx.core.view.ViewPropertyAnimatorUpdateListener

import vn.ixlavel.myassistant.overlay.SpeechOverlayController

/**
 * What first and second must hold depends on kind; a mismatch fails with ClassCastException on the
 * first frame.
 */
class OverlayAnimatorListener(private val kind: Int, private val first: Any, private val second: Any) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (this.kind) {
            0 -> {
                val color = animation.animatedValue as Int
                val gradientDrawable = this.first as GradientDrawable
                gradientDrawable.setColor(color)
                (this.second as SpeechOverlayController).deleteZoneColor = color
                return
            }
            else -> {
                val listener = this.first as ViewPropertyAnimatorUpdateListener
                listener.onAnimationUpdate(this.second as android.view.View)
                return
            }
        }
    }
}
