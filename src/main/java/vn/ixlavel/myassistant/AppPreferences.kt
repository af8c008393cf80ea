/*
 * Keeps the private "app_prefs" SharedPreferences file behind small save and read helpers, passes
 * unnamed addresses to AddressRepository on the application coroutine scope, and records
 * per-device search outcomes in Firestore. saveSearchHistory takes the stored USER_EMAIL and
 * checks it and the device model. It then runs one transaction on users/{email} that creates the
 * document when missing and either bumps a counter or creates a search entry. Callers learn the
 * result only through onSuccess or onFailure.
 */
package vn.ixlavel.myassistant

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import android.util.Patterns
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.functions.FirebaseFunctions
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import vn.ixlavel.myassistant.data.repository.AddressRepository

class AppPreferences(val context: Context) {
    /**
     * MODE_PRIVATE keeps the file to this app; AppVersionHelper opens the same "app_prefs" name,
     * so keys here share one namespace with its first-open and version_code flags.
     */
    val preferences: SharedPreferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val firestore = FirebaseFirestore.getInstance()
    private val functions = FirebaseFunctions.getInstance()
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    fun addUnnamedAddress(address: String) {
        // Returns at once; the repository call runs later on the application scope, so callers
        // cannot tell when or whether the address was stored.
        MyApp.applicationScope.launch {
            val repo = AddressRepository.getInstance(context)
            repo.addUnnamedAddress(address, "")
        }
    }

    fun saveBoolean(key: String, value: Boolean) {
        val editor = preferences.edit()
        editor.putBoolean(key, value)
        // apply() updates the in-memory map immediately and writes to disk in the background, so a
        // read right after sees the new value.
        editor.apply()
    }

    fun saveString(key: String, data: String) {
        val editor = preferences.edit()
        editor.putString(key, data)
        editor.apply()
    }

    /** The legacy value stored under [key] as text, or null when the key was never saved. */
    fun read(key: String, default: Any): String? =
        if (preferences.contains(key)) (preferences.all[key] ?: default).toString() else null

    companion object {
        // The legacy "app_prefs" keys that UserPreferencesStore moves into DataStore once.
        const val GREETING_ENABLED_KEY = "GREETING_ENABLED"
        const val WELCOME_MESSAGE_KEY = "WELCOME_MESSAGE"
        const val PRONOUN_KEY = "PRONOUN"
        const val PROFILE_IMAGE_PATH_KEY = "PROFILE_IMAGE_PATH"
        const val MAP_DEFAULT_KEY = "MAP_DEFAULT"
        const val AUTO_OPEN_MAP_ON_START_KEY = "AUTO_OPEN_MAP_ON_START"
        const val OVERLAY_SCREEN_ENABLED_KEY = "OVERLAY_ENABLED"
        const val CREATE_LOG_FILE_ENABLED_KEY = "CREATE_LOG_FILE_ENABLED"
        const val VIDEO_WARNING_KEY = "VIDEO_WARNING"
        const val WELCOME_WAIT_AUDIO_READY_KEY = "WELCOME_WAIT_AUDIO_READY"

        /**
         * Example: deviceModel "Pixel 7" and searchType "voice" give the field path
         * devices.Pixel_7.search_history.voice. A first failed search stores success 0 and failure
         * 1, and a later success adds 1 to success and replaces timestamp.
         */
        fun saveSearchHistory(prefs: AppPreferences, searchType: String, isSuccess: Boolean, signupTime: String?, deviceModel: String = Build.MODEL, onSuccess: () -> Unit = {}, onFailure: (Exception) -> Unit = {}) {
            val rawEmail = prefs.preferences.getString("USER_EMAIL", "").toString()
            Log.d("AppPreferences", "Received email: '$rawEmail', deviceModel: '$deviceModel', searchType: '$searchType', isSuccess: $isSuccess")

            val email = rawEmail.trim()
            // Spaces become underscores because the model is used as one segment of a dotted
            // Firestore field path.
            val sanitizedModel = deviceModel.trim().replace(" ", "_")

            // Validation failures call onFailure synchronously and return before any Firestore
            // work, so that callback runs on the caller's thread.
            if (email.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                val error = IllegalArgumentException("Invalid email address: '$email'.")
                Logger.log(prefs.context, "AppPreferences", "Error: Invalid email: $error")
                onFailure(error)
                return
            }

            if (sanitizedModel.isBlank()) {
                val error = IllegalArgumentException("Invalid device model: '$sanitizedModel'.")
                Logger.log(prefs.context, "AppPreferences", "Error: Invalid device model: $error")
                onFailure(error)
                return
            }

            val timestamp = prefs.dateFormat.format(Date())

            val firestore = prefs.firestore
            val userDocRef = firestore.collection("users").document(email)
            val defaultUserData = mutableMapOf("email" to email)

            firestore.runTransaction { transaction ->
                // 1. Lấy dữ liệu hiện tại
                val documentSnapshot = transaction.get(userDocRef)

                // 2. Kiểm tra xem email đã tồn tại trong Firestore hay chưa
                if (!documentSnapshot.exists()) {
                    prefs.preferences.edit().putString("USER_EMAIL", rawEmail).apply()
                    Logger.log(prefs.context, "AppPreferences", "Search history add new email: $email, device: $sanitizedModel")
                    // Creating the document with only the email lets the update calls below
                    // succeed, since a Firestore update fails on a document that does not exist.
                    transaction.set(userDocRef, defaultUserData)
                }

                // 3. Cập nhật thời gian đăng ký nếu có
                signupTime?.let {
                    // Dotted keys in update set one nested field and leave the rest of the devices
                    // map unchanged.
                    transaction.update(userDocRef, mapOf(
                        "devices.$sanitizedModel.signup_time" to it
                    ))
                }

                // 4. Cập nhật lịch sử tìm kiếm
                val fieldPath = "devices.$sanitizedModel.search_history.$searchType"

                // 5. Xử lý cập nhật field
                if (documentSnapshot.exists() && documentSnapshot.contains(fieldPath)) {
                    // --- Trường hợp 1: Cập nhật bộ đếm ---
                    val updates = mutableMapOf<String, Any>(
                        "$fieldPath.timestamp" to timestamp
                    )
                    if (isSuccess) {
                        // FieldValue.increment is applied on the server, so the count adds to
                        // whatever value is stored at commit time.
                        updates["$fieldPath.success"] = FieldValue.increment(1)
                    } else {
                        updates["$fieldPath.failure"] = FieldValue.increment(1)
                    }
                    transaction.update(userDocRef, updates)
                } else {
                    // --- Trường hợp 2: Tạo field mới ---
                    val successCount = if (isSuccess) 1L else 0L
                    // Exactly one counter starts at 1; both are Long so later increments keep an
                    // integer type.
                    val failureCount = if (isSuccess) 0L else 1L
                    val newSearchData = mapOf(
                        "timestamp" to timestamp,
                        "success" to successCount,
                        "failure" to failureCount
                    )
                    // Writing the whole map at fieldPath also covers a brand-new document, whose
                    // entry did not exist when it was read.
                    transaction.update(userDocRef, mapOf(
                        fieldPath to newSearchData
                    ))
                }

                null
            }.addOnSuccessListener {
                Logger.log(prefs.context, "AppPreferences", "Search history updated for $email / $sanitizedModel")
                onSuccess()
            }.addOnFailureListener { e ->
                Logger.log(prefs.context, "AppPreferences", "Error updating search history: ${e.message}")
                onFailure(e)
            }
        }
    }
}
