/*
 * Reports which runtime permissions are still missing: one core set for recording and audio
 * access, and a separate set for calls and contacts. The core set depends on the API level.
 * hasRequiredPermissions is true only when the core set is empty.
 */
package vn.ixlavel.myassistant

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Helper để kiểm tra các quyền còn thiếu.
 */
object PermissionHelper {
    
    /**
     * Call and contact permissions are not part of this check.
     */
    fun hasRequiredPermissions(context: Context): Boolean {
        return missingPermissions(context).isEmpty()
    }

    /** Các quyền bắt buộc còn thiếu (ghi âm, đọc nhạc, thông báo). */
    fun missingPermissions(context: Context): ArrayList<String> {
        // Returns a fresh list in a fixed order; an empty list means every core permission is
        // granted.
        return ArrayList<String>().apply {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                add(Manifest.permission.RECORD_AUDIO)
            }
            // From Android 13 (TIRAMISU), audio needs READ_MEDIA_AUDIO and notifications need
            // POST_NOTIFICATIONS; on older versions only READ_EXTERNAL_STORAGE is checked and no
            // notification permission is listed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    add(Manifest.permission.READ_MEDIA_AUDIO)
                }
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    add(Manifest.permission.POST_NOTIFICATIONS)
                }
            } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
        }
    }

    /** Quyền cuộc gọi/danh bạ còn thiếu. */
    fun missingCallPermissions(activity: AppCompatActivity): ArrayList<String> {
        // The activity is used only as the Context for the checks.
        return ArrayList<String>().apply {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                add(Manifest.permission.CALL_PHONE)
            }
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                add(Manifest.permission.READ_CONTACTS)
            }
        }
    }

}
