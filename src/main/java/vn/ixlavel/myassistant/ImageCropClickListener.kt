/*
 * Handles the three buttons of ImageCropActivity. The crop path maps the overlay rectangle from
 * view coordinates to bitmap pixels, cuts that region, saves it and returns the saved path. It
 * returns null when there is no image or cropping throws.
 */
package vn.ixlavel.myassistant

import android.graphics.Bitmap
import android.view.View
import android.widget.Toast

/**
 * mode picks the button: 0 opens the image picker, 1 closes, and anything else crops and returns the
 * result.
 */
class ImageCropClickListener(private val activity: ImageCropActivity, private val mode: Int) : View.OnClickListener {
    override fun onClick(view: View) { when (this.mode) { 0 -> activity.imagePicker.launch("image/*"); 1 -> activity.finish(); else -> {
        try {
            val bmp = activity.bitmap ?: run { Toast.makeText(activity, activity.getString(R.string.no_image_short), Toast.LENGTH_SHORT).show(); activity.finishWithResult(null); return }
            val rect = activity.cropOverlayView.getCropRect()
            // The scale factors convert view pixels to bitmap pixels. For example, a 2000-wide
            // bitmap shown in a 1000-wide view gives scaleX 2, so a rect from 100 to 400 becomes
            // start x 200 and width 600.
            val scaleX = bmp.width.toFloat() / activity.imageView.width.toFloat(); val scaleY = bmp.height.toFloat() / activity.imageView.height.toFloat()
            val cw = ((rect.right - rect.left) * scaleX).toInt(); val ch = ((rect.bottom - rect.top) * scaleY).toInt()
            // The start is clamped inside the bitmap and the size is cut to what remains, so
            // createBitmap is never asked for pixels past the right or bottom edge.
            val sx = (rect.left * scaleX).toInt().coerceIn(0, bmp.width - 1); val sy = (rect.top * scaleY).toInt().coerceIn(0, bmp.height - 1)
            val maxW = bmp.width - sx; val maxH = bmp.height - sy
            val safeW = if (cw > maxW) maxW else cw; val safeH = if (ch > maxH) maxH else ch
            val cropped = Bitmap.createBitmap(bmp, sx, sy, safeW, safeH)
            activity.imagePath = activity.saveBitmap(cropped); activity.imageView.setImageBitmap(cropped)
            activity.finishWithResult(activity.imagePath)
        } catch (e: Exception) { e.printStackTrace(); Toast.makeText(activity, activity.getString(R.string.crop_failed), Toast.LENGTH_SHORT).show(); activity.finishWithResult(null) }
    } } }
}
