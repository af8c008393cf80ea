/*
 * Draws a row of bottom-aligned bars from 8-bit waveform bytes. setWaveform turns byte pairs into
 * levels from 0 to 1, blends them with the previous frame and asks for a redraw. onDraw paints one
 * bar per level, and onSizeChanged sets how many bars fit the width.
 */
package vn.ixlavel.myassistant

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Simple level bars drawn from 8-bit waveform bytes.
 */
class MusicVisualizer(
    context: Context,
    attrs: AttributeSet?
) : View(context, attrs, 0) {

    /**
     * Null until the first non-empty waveform arrives, and onDraw draws nothing while it is null.
     */
    private var magnitudes: FloatArray? = null
    private var barCount = 32

    /** Smooth bar movement (higher = smoother). */
    private val smoothing = 0.72f

    private val gain = 1.1f
    private val barPaint = Paint().apply {
        color = Color.parseColor("#FF0000")
        style = Paint.Style.FILL
    }

    fun setWaveform(waveform: ByteArray) {
        // Each output value uses two bytes, so an odd trailing byte is ignored. Fewer than two
        // bytes leaves the current levels unchanged.
        val sampleCount = waveform.size / 2
        if (sampleCount == 0) {
            return
        }

        // unsigned 8-bit samples centered at 128, two per bar value
        val next = FloatArray(sampleCount) { i ->
            val first = waveform[2 * i].toInt() and 0xFF
            // Each value is the mean distance from 128, divided by 128. For example, the bytes 200
            // and 56 give (72 + 72) / 2 / 128 = 0.5625.
            val second = waveform[2 * i + 1].toInt() and 0xFF
            (kotlin.math.abs(second - 128) + kotlin.math.abs(first - 128)) / 2f / 128f
        }

        val previous = magnitudes
        // Blending happens only when the length is unchanged. Otherwise the new frame replaces the
        // old one. With a previous level of 0.5 and a new level of 1.0, the result is 0.5 × 0.72 +
        // 1.0 × 0.28 = 0.64.
        magnitudes = if (previous == null || previous.size != next.size) {
            next
        } else {
            FloatArray(next.size) { i ->
                previous[i] * smoothing + next[i] * (1f - smoothing)
            }
        }

        // Redraws are requested only while the view is attached.
        if (isAttachedToWindow) {
            postInvalidateOnAnimation()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val mags = magnitudes ?: return
        // Only the first bars values are drawn, and any extra levels are ignored.
        val bars = minOf(barCount, mags.size)
        if (bars == 0) {
            return
        }

        val barWidth = width / bars.toFloat()
        val height = height.toFloat()

        for (i in 0 until bars) {
            // The gain can push a level above 1, so it is clamped. For example, 0.95 × 1.1 = 1.045
            // is drawn as full height.
            val level = (mags[i] * gain).coerceIn(0f, 1f)
            val barHeight = height * level
            val left = i * barWidth
            // The bar's right edge is moved in by 1.5 px to leave a gap between bars.
            canvas.drawRect(left, height - barHeight, left + barWidth - 1.5f, height, barPaint)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w <= 0 || h <= 0) {
            return
        }
        val density = context.resources.displayMetrics.density
        // One bar per 12 dp, clamped to the range 21 to 42. For example, 1080 px at density 3 is
        // 360 dp, which gives 30 bars.
        barCount = ((w / density) / 12f).toInt().coerceIn(21, 42)
    }
}
