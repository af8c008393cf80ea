/*
 * Checks and requests the Android assistant role through RoleManager, prompting at most once per
 * install unless requestAssistantRole is called directly. maybeRequestAssistantRole guards the
 * prompt with a flag in "assistant_prefs". requestAssistantRole falls back to the voice input
 * settings screen when the role is unavailable. getDefaultAssistantLabel turns the current role
 * state into a button label.
 */
package vn.ixlavel.myassistant

import android.app.Activity
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AppCompatActivity

/** Đăng ký ứng dụng làm Digital Assistant mặc định (API 29+). */
object AssistantRoleHelper {

    private const val TAG = "AssistantRoleHelper"
    private const val ASSISTANT_PREFS = "assistant_prefs"
    /**
     * Set true just before the first prompt and never reset here, so declining the system dialog
     * does not bring it back.
     */
    private const val KEY_ASSISTANT_ROLE_REQUESTED = "role_requested"
    /**
     * Request code for startActivityForResult; the result is delivered to the calling activity's
     * onActivityResult with this value.
     */
    private const val REQ_ASSISTANT_ROLE = 9901

    fun isDefaultAssistant(context: Context): Boolean {
        // A missing RoleManager service counts as not holding the role.
        val rm = context.getSystemService(RoleManager::class.java) ?: return false
        return rm.isRoleHeld(RoleManager.ROLE_ASSISTANT)
    }

    /** Đề xuất quyền Assistant khi cần (chỉ yêu cầu một lần). */
    @Suppress("DEPRECATION")
    fun maybeRequestAssistantRole(activity: AppCompatActivity, skipRequest: Boolean) {
        // skipRequest bypasses the prompt without setting the flag, so a later call can still ask.
        if (!skipRequest && !isDefaultAssistant(activity)) {
            val prefs = activity.getSharedPreferences(ASSISTANT_PREFS, Context.MODE_PRIVATE)
            if (!prefs.getBoolean(KEY_ASSISTANT_ROLE_REQUESTED, false)) {
                prefs.edit().putBoolean(KEY_ASSISTANT_ROLE_REQUESTED, true).apply()
                requestAssistantRole(activity)
            }
        }
    }

    /** Yêu cầu ROLE_ASSISTANT; mở Settings nếu role không khả dụng. */
    @Suppress("DEPRECATION")
    fun requestAssistantRole(activity: Activity) {
        val rm = activity.getSystemService(RoleManager::class.java) ?: return
        if (!rm.isRoleAvailable(RoleManager.ROLE_ASSISTANT)) {
            Log.w(TAG, "ROLE_ASSISTANT không khả dụng — mở Settings")
            openAssistantSettings(activity)
            return
        }
        if (!rm.isRoleHeld(RoleManager.ROLE_ASSISTANT)) {
            val intent = rm.createRequestRoleIntent(RoleManager.ROLE_ASSISTANT)
            activity.startActivityForResult(intent, REQ_ASSISTANT_ROLE)
            Log.d(TAG, "Đã gửi request ROLE_ASSISTANT")
        } else {
            Log.d(TAG, "App đã là Default Assistant")
        }
    }

    /** Mở màn Voice Input Settings, nếu lỗi thì mở Settings chung. */
    fun openAssistantSettings(activity: Activity) {
        try {
            val intent = Intent(Settings.ACTION_VOICE_INPUT_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
        } catch (e: Exception) {
            // If the voice input screen cannot be opened, general Settings is tried; a second
            // failure is only logged.
            try {
                val fallback = Intent(Settings.ACTION_SETTINGS)
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(fallback)
            } catch (e2: Exception) {
                Log.e(TAG, "Không mở được Settings", e2)
            }
        }
    }

    /** Nhãn nút hiển thị trạng thái hiện tại. */
    fun getDefaultAssistantLabel(context: Context): String {
        return if (isDefaultAssistant(context)) {
            context.getString(R.string.btn_default_assistant_active)
        } else {
            context.getString(R.string.btn_default_assistant_set)
        }
    }
}
