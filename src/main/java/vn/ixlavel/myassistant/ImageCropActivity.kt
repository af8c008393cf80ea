/*
 * Lets the user pick an image, crop it, and hand the saved file's path back to the caller.
 * onCreate wires the views and launches the picker at once. The picker callback stores the decoded
 * bitmap and reveals the overlay and crop button. A crop click asks CropOverlayView for the
 * cropped bitmap, saves it as a JPEG and returns the path with RESULT_OK. The exit button and back
 * both return RESULT_CANCELED.
 */
package vn.ixlavel.myassistant

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

class ImageCropActivity : AppCompatActivity() {
    lateinit var imageView: ImageView
    lateinit var cropOverlayView: CropOverlayView
    lateinit var cropButton: Button

    var imagePath: String? = null
    var bitmap: Bitmap? = null

    /**
     * Registered in a field initializer so it exists before the activity starts, as the result API
     * requires. A null uri, when the picker is dismissed, leaves every view unchanged.
     */
    val imagePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            imagePath = it.toString()
            // If decoding fails, bitmap stays null while the overlay and button are still shown,
            // and the crop click then does nothing.
            bitmap = contentResolver.openInputStream(it)?.use { input ->
                BitmapFactory.decodeStream(input)
            }
            imageView.setImageBitmap(bitmap)
            cropOverlayView.visibility = View.VISIBLE
            cropButton.visibility = View.VISIBLE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_image_crop)

        imageView = findViewById(R.id.imageView)
        cropOverlayView = findViewById(R.id.cropOverlayView)
        cropButton = findViewById(R.id.cropButton)
        val selectButton = findViewById<Button>(R.id.selectImageButton)
        val exitButton = findViewById<Button>(R.id.exitButton)

        // Hidden until an image is chosen so the crop button cannot be pressed before a bitmap
        // exists.
        cropOverlayView.visibility = View.GONE
        cropButton.visibility = View.GONE

        selectButton.setOnClickListener { imagePicker.launch("image/*") }
        exitButton.setOnClickListener {
            finishWithResult(null) // Đóng Activity, trả về kết quả null
        }

        cropButton.setOnClickListener {
            bitmap?.let {
                // A null crop result returns from the click handler and keeps the activity open.
                val croppedBitmap = cropOverlayView.getCroppedBitmap(it, 512, 512) ?: return@setOnClickListener
                val croppedPath = saveBitmap(croppedBitmap)

                finishWithResult(croppedPath) // Đóng Activity và trả về kết quả
            }
        }

        // Mở trình chọn ảnh ngay khi Activity khởi động
        imagePicker.launch("image/*")
    }

    // Hàm đóng Activity và trả về kết quả
    fun finishWithResult(resultPath: String?) {
        val resultIntent = Intent()

        if (resultPath != null) {
            // Callers read the path under this extra key only when the result code is RESULT_OK.
            resultIntent.putExtra("CROPPED_IMAGE_PATH", resultPath)
            setResult(Activity.RESULT_OK, resultIntent)
        } else {
            setResult(Activity.RESULT_CANCELED, resultIntent)
        }

        finish() // Đóng Activity
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finishWithResult(null)
    }

    fun saveBitmap(bitmap: Bitmap): String {
        val picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val directory = File(picturesDir, "ProfileImages")

        if (!directory.exists()) {
            directory.mkdirs()
        }

        // The random UUID makes a clash with an earlier file practically impossible, so the delete
        // branch below rarely runs; if deleting fails, a "cropped_" name is used instead.
        var file = File(directory, "avatar_${UUID.randomUUID()}.jpg")

        if (file.exists()) {
            Log.e("Settings", "file.exists => DELETE")
            if (!file.delete()) {
                Log.e("Settings", "Failed to delete existing file: ${file.absolutePath}")
                file = File(directory, "cropped_${UUID.randomUUID()}.jpg")
                Log.e("Settings", "New file: ${file.absolutePath}")
            }
        }

        try {
            // false opens the file for overwrite, and JPEG quality 100 keeps full quality at the
            // cost of size.
            FileOutputStream(file, false).use { outputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                outputStream.flush()
            }
            Log.d("Settings", "File saved: ${file.absolutePath}")
        } catch (e: Exception) {
            Log.e("Settings", "Error saving file: ${e.message}")
            // The exception is rethrown after logging, so a failed save escapes the crop click
            // handler instead of returning a path.
            throw e
        }
        return file.absolutePath
    }

    companion object {
        /**
         * Same value as Activity.RESULT_CANCELED, for callers comparing result codes.
         */
        const val CANCELED_RESULT = Activity.RESULT_CANCELED
    }
}
