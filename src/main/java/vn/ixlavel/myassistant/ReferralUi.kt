/*
 * Shows a referral code and a QR image of a Play Store link that carries it. showReferral writes
 * the code into the text view and builds the link. The local createQr helper renders that link
 * with ZXing into a bitmap, which goes on the image view only when encoding succeeds. The code and
 * link are then handed to the callback. Nothing is kept between calls.
 */
package vn.ixlavel.myassistant

import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.net.URLEncoder

object ReferralUi {
    @JvmStatic fun showReferral(referralCode: String,
                     codeView: TextView,
                     imageView: ImageView,
                     callback: AuthResultCapture) {
        codeView.text = referralCode

        // Renders the link as a QR bitmap, or null when the link is blank or encoding fails
        fun createQr(referralLink: String): Bitmap? = if (referralLink.isNotBlank()) {
            try {
                // Error correction level M with a one-module margin; UTF-8 lets non-ASCII
                // characters in the link encode.
                val hints: Map<EncodeHintType, Any> = mapOf(
                    EncodeHintType.CHARACTER_SET to "UTF-8",
                    EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                    EncodeHintType.MARGIN to 1
                )
                val bitMatrix = QRCodeWriter().encode(referralLink, BarcodeFormat.QR_CODE, 512, 512, hints)

                val width = bitMatrix.width
                val height = bitMatrix.height
                // Row-major pixel buffer: module (x, y) lands at y * width + x, so with width 512
                // the module (3, 2) is index 1027.
                val pixels = IntArray(width * height)
                for (y in 0 until height) {
                    val offset = y * width
                    for (x in 0 until width) {
                        pixels[offset + x] = if (bitMatrix[x, y]) android.graphics.Color.BLACK
                                                              else android.graphics.Color.WHITE
                    }
                }
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                    setPixels(pixels, 0, width, 0, 0, width, height)
                }
            } catch (e: Exception) {
                null
            }
        } else null

        val storeLink: String = "https://play.google.com/store/apps/details?id=vn.ixlavel.myassistant"
        // The code is trimmed first, so " AB 1 " gives &referrer=AB+1, while a blank code leaves
        // the bare store link.
        val finalLink: String = if (referralCode.trim().isNotEmpty()) {
            "$storeLink" + "&referrer=" + URLEncoder.encode(referralCode.trim(), "UTF-8")
        } else { storeLink }

        // When createQr returns null, the image view keeps whatever it showed before.
        createQr(finalLink)?.let { imageView.setImageBitmap(it) }

        // Runs even when QR creation failed, and passes the untrimmed code, as shown in codeView.
        callback.invoke(referralCode, finalLink)
    }
}
