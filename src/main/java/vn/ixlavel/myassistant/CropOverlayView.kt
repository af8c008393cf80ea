package vn.ixlavel.myassistant

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Crop frame drawn over the picture in ImageCropActivity. Its corners are dragged through
 * CropTouchListener. The picture under it is stretched over the same area as this view (fitXY), as
 * ImageCropClickListener also assumes.
 */
class CropOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val density = resources.displayMetrics.density

    /** The frame in view pixels. */
    @JvmField val cropRect = RectF()
    /** Corner being dragged: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, -1 none. */
    @JvmField var activeHandle = -1
    @JvmField var active = false
    /** Smallest frame side in view pixels. */
    @JvmField val minSize = 48f * density

    private val touchRadius = 32f * density
    private val shadePaint = Paint().apply { color = Color.argb(140, 0, 0, 0) }
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }

    init {
        setOnTouchListener(CropTouchListener(this))
    }

    fun isNearPoint(x: Float, y: Float, px: Float, py: Float): Boolean =
        abs(x - px) <= touchRadius && abs(y - py) <= touchRadius

    fun getCropRect(): RectF = RectF(cropRect)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Starts as a centred square of 80% of the shorter side.
        val side = min(w, h) * 0.8f
        cropRect.set((w - side) / 2f, (h - side) / 2f, (w + side) / 2f, (h + side) / 2f)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val shade = Path().apply {
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            addRect(cropRect, Path.Direction.CW)
        }
        canvas.drawPath(shade, shadePaint)
        canvas.drawRect(cropRect, borderPaint)
        val r = 6f * density
        canvas.drawCircle(cropRect.left, cropRect.top, r, handlePaint)
        canvas.drawCircle(cropRect.right, cropRect.top, r, handlePaint)
        canvas.drawCircle(cropRect.right, cropRect.bottom, r, handlePaint)
        canvas.drawCircle(cropRect.left, cropRect.bottom, r, handlePaint)
    }

    /**
     * The part of [source] inside the frame, scaled to [width]×[height] (the frame is drawn over
     * the stretched picture, so this is what the user framed); null when the frame lies outside
     * the picture.
     */
    fun getCroppedBitmap(source: Bitmap, width: Int, height: Int): Bitmap? {
        if (getWidth() == 0 || getHeight() == 0) return null
        // View pixels to bitmap pixels, e.g. a 2000 px bitmap over a 500 px view gives 4.
        val scaleX = source.width.toFloat() / getWidth()
        val scaleY = source.height.toFloat() / getHeight()
        val left = (cropRect.left * scaleX).roundToInt().coerceIn(0, source.width)
        val top = (cropRect.top * scaleY).roundToInt().coerceIn(0, source.height)
        val right = (cropRect.right * scaleX).roundToInt().coerceIn(0, source.width)
        val bottom = (cropRect.bottom * scaleY).roundToInt().coerceIn(0, source.height)
        if (right - left <= 0 || bottom - top <= 0) return null
        val cropped = Bitmap.createBitmap(source, left, top, right - left, bottom - top)
        return Bitmap.createScaledBitmap(cropped, width, height, true)
    }
}
