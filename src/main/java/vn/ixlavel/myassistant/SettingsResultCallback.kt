/*
 * Serves SettingsActivity as one callback for several activity results, chosen by mode, and as a
 * completion listener. Mode 0 installs the downloaded update and mode 1 calls
 * requestOverlayAndMusicPermissions; both ignore the result. Any other mode handles an image-crop
 * result, which is the only path that reads the result code. onComplete resets the account views
 * to a signed-out look.
 */
package vn.ixlavel.myassistant

import android.app.Activity
import android.graphics.drawable.Drawable
import android.content.Intent
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import java.io.File

class SettingsResultCallback(
    private val activity: SettingsActivity,
    private val mode: Int
) : ActivityResultCallback<ActivityResult>, OnCompleteListener<Void> {
    override fun onActivityResult(result: ActivityResult) {
        when (mode) {
            0 -> {
                AppUpdateManager.installDownloadedApk(activity, SettingsResultHandler(activity, 2))
            }

            1 -> {
                activity.requestOverlayAndMusicPermissions()
            }

            else -> {
                // Example: RESULT_OK with a CROPPED_IMAGE_PATH extra updates the avatar. RESULT_OK
                // without that extra shows toast_no_image. Any other result code shows
                // toast_crop_cancelled.
                if (result.resultCode == Activity.RESULT_OK) {
                    val data: Intent? = result.data
                    val croppedImagePath = data?.getStringExtra("CROPPED_IMAGE_PATH")
                    Log.e("Settings", "croppedImagePath: " + croppedImagePath)
                    if (croppedImagePath != null) {
                        val imageFile = File(croppedImagePath)
                        Log.e("Settings", "Load croppedImagePath: " + imageFile.absolutePath)
                        val builder: RequestBuilder<Drawable> = Glide.with(activity).load(imageFile).apply(RequestOptions().circleCrop())
                        builder.into(activity.avatarPreview)
                        // The same path is kept both in the view model and in GlobalData. The
                        // preview is loaded straight from the file with a circle crop.
                        activity.viewModel.setProfileImagePath(croppedImagePath)
                        GlobalData.profileImagePath = croppedImagePath
                        val intent = Intent(activity.applicationContext, OverlayService::class.java).apply {
                            putExtra("CALL_FROM", "")
                            putExtra("CHANGE_LAYOUT", "1")
                            putExtra("LAYOUT_TYPE", "MIC")
                        }
                        // OverlayService is started only after the new path is stored, with a MIC
                        // layout-change request.
                        activity.startForegroundService(intent)
                        return
                    }
                    Toast.makeText(activity, activity.getString(R.string.toast_no_image), Toast.LENGTH_SHORT).show()
                    return
                }
                Toast.makeText(activity, activity.getString(R.string.toast_crop_cancelled), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The task's outcome is not read. Completion always clears the account name, puts the login
     * hint on the button and falls back to the oval_border icon.
     */
    override fun onComplete(task: Task<Void>) {
        activity.findViewById<TextView>(R.id.accountName).text = ""
        activity.findViewById<Button>(R.id.btnLogout).text = activity.getString(R.string.chat_quota_login_hint)
        Glide.with(activity).load(Integer.valueOf(R.drawable.oval_border)).apply(RequestOptions().circleCrop()).into(activity.findViewById<ImageView>(R.id.accountIcon))
        activity.updateDebugVisibility(null)
        Log.d("SignOut", "User signed out successfully")
    }
}
