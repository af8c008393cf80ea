/*
 * Runs the app's settings screen and its first-run setup. onCreate loads stored values from
 * AppPreferences, SharedPreferences and UserPreferencesStore into the views, then attaches
 * listeners that write edits back through SettingsViewModel or straight to preferences. Setup
 * moves through a chain: runtime permissions (request 101), then the overlay-permission screen,
 * then a one-time music scan and overlay start. onRequestPermissionsResult and onResume re-enter
 * this chain until initialSetupDone is set. While the persisted setup flag or musicScanRunning is
 * on, finish() and finishAndRemoveTask() return early and onDestroy relaunches the screen.
 * Purchase extras are parked in fields and consumed by processPendingPayment.
 */
package vn.ixlavel.myassistant

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.annotation.MainThread
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import okhttp3.OkHttpClient
import okhttp3.Request

import java.io.File

import app.callbacks.MultiTypeCallback as InsetsListener
import purchase.PurchaseCallback
import vn.ixlavel.myassistant.data.preferences.UserPreferencesStore
import vn.ixlavel.myassistant.data.repository.AddressRepository
import vn.ixlavel.myassistant.music.MusicAppDetector
import vn.ixlavel.myassistant.music.MusicSource
import vn.ixlavel.myassistant.music.MusicSourceOrderUi
import vn.ixlavel.myassistant.music.spotify.SpotifyAccessStore
import vn.ixlavel.myassistant.payment.PayOSPaymentManager
import vn.ixlavel.myassistant.ui.settings.SettingsViewModel

class SettingsActivity : AppCompatActivity() {
    /**
     * One instance for the activity's lifetime. onCreate and onResume cast its provider to
     * PayOSPaymentManager, and processPendingPayment and the top-up dialog both start purchases
     * through it.
     */
    val paymentManager = PaymentManager()
    /**
     * Makes sure the system overlay-permission screen is launched at most once per activity
     * instance. It is saved to and restored from the instance state bundle, so recreating the
     * activity while that screen is open does not launch it a second time.
     */
    var overlayPermissionRequested = false
    /**
     * Guards the one-time block in requestOverlayAndMusicPermissions, which runs the music scan
     * and starts the overlay. It is kept in the instance state bundle, so a recreated activity
     * does not scan again.
     */
    var initialSetupDone = false

    /**
     * Scoped to this activity by the viewModels delegate. It receives the map default, the pronoun
     * and the welcome-message edits.
     */
    val viewModel: SettingsViewModel by viewModels()

    /** Danh sách app bản đồ đã cài, theo thứ tự trong Spinner (sau mục "Tự động"). */
    var mapApps: List<MapAppInfo> = emptyList()
    /**
     * Raised around the programmatic setSelection in onCreate, so the map spinner's listener
     * ignores that selection instead of saving the restored value back.
     */
    var mapSpinnerSuppressed = false

    /**
     * Registered as a property initializer, so it runs during construction, before the activity
     * reaches STARTED as the result API requires. Its results go to SettingsResultCallback, told
     * apart from the other launchers only by the integer argument.
     */
    val overlayPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        SettingsResultCallback(this, 1)
    )
    /**
     * Shares the SettingsResultCallback class with the other two launchers, each created with a
     * different integer argument.
     */
    val activityResultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        SettingsResultCallback(this, 2)
    )

    /**
     * Assigned in onCreate from the sign-in options built there. Reading it before onCreate runs
     * throws UninitializedPropertyAccessException.
     */
    lateinit var googleSignInClient: GoogleSignInClient
    /**
     * Filled in onActivityResult only when the returned account has a non-blank ID token, just
     * before the consent dialog opens.
     */
    var idToken: String? = null
    lateinit var avatarPreview: ImageView
    /**
     * Built from applicationContext in onCreate, like musicCollector below, rather than from the
     * activity itself.
     */
    lateinit var prefs : AppPreferences
    lateinit var musicCollector : MusicCollector

    /** Khi true, finish() không bị chặn dù setup chưa xong */
    var setupInProgress = false
    /** true khi đang quét nhạc — chặn finish() */
    var musicScanRunning = false

    /**
     * Set by handleLaunchIntent from launch or new-intent extras and cleared by
     * processPendingPayment. A pending package takes precedence over the top-up dialog flag.
     */
    var showChatTopUp = false
    var pendingPaymentPackage: String? = null

    /**
     * Steps depend on each other. The result launcher and the layout come before any findViewById.
     * The persisted setup flag is written before permissions are requested, so onResume and
     * finish() can see it. The permission request at the end starts the setup chain.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate, which still comes before STARTED, so registerForActivityResult
        // accepts it. Like the launchers declared as fields, it reports to SettingsResultCallback
        // with its own integer argument.
        mainActivityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            SettingsResultCallback(this, 0)
        )
        enableEdgeToEdge()
        setContentView(R.layout.activity_settings)

        // ---- Edge-to-edge insets ----
        // API 30+ và API cũ dùng listener insets khác nhau;
        // API cũ thêm SOFT_INPUT_ADJUST_PAN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            findViewById<View>(android.R.id.content)?.let { ViewCompat.setOnApplyWindowInsetsListener(it, InsetsListener(22)) }
        } else {
            findViewById<View>(android.R.id.content)?.let { ViewCompat.setOnApplyWindowInsetsListener(it, InsetsListener(23)) }
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }

        // Insets cho ScrollView
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.scrollView), InsetsListener(24))

        prefs = AppPreferences(applicationContext)
        musicCollector = MusicCollector(applicationContext)

        // Cờ first_setup — đánh dấu setup đang chạy, sống sót qua vòng đời Activity
        if (AppVersionHelper.isFirstOpen(this) || intent.getBooleanExtra("first_setup", false)) {
            // Written to persistent storage, so it survives process death. It is set on the first
            // open, or when the relaunch from onDestroy passes first_setup=true.
            AppVersionHelper.setSetupInProgress(this, true)
        }
        val isSetupInProgressAtStart = AppVersionHelper.isSetupInProgress(this)

        // ---- Ánh xạ view ----
        val logoutButton: Button = findViewById<Button>(R.id.btnLogout)
        val addAddressButton: Button = findViewById(R.id.btnAddAddress)
        avatarPreview = findViewById(R.id.avatarPreview)
        val pronounEditText: EditText = findViewById(R.id.etPronoun)
        val overlayIconSwitch: SwitchCompat = findViewById(R.id.switchOverlayIcon)
        val setDefaultAssistantButton: Button = findViewById(R.id.btnSetDefaultAssistant)
        val welcomeSwitch: SwitchCompat = findViewById(R.id.switchWelcome)
        val welcomeMessageEditText: EditText = findViewById(R.id.etWelcomeMessage)
        val welcomeWaitAudioSwitch: SwitchCompat = findViewById(R.id.switchWelcomeWaitAudio)
        val videoWarningSwitch: SwitchCompat = findViewById(R.id.switchVideoWarning)
        val createLogFileSwitch: SwitchCompat = findViewById(R.id.switchCreateLogFile)

        // ---- Ngôn ngữ giao diện ứng dụng ----
        val viButton: ImageButton = findViewById<ImageButton>(R.id.btnLanguageVi)
        val enButton: ImageButton = findViewById<ImageButton>(R.id.btnLanguageEn)
        val userPrefsStore = UserPreferencesStore(this)

        // The switch is hidden, but its stored value is still loaded below and its listener still
        // registered, so the VIDEO_WARNING key keeps whatever value it had.
        videoWarningSwitch.visibility = View.GONE

        // ---- Nạp giá trị đã lưu ----
        pronounEditText.setText(prefs.preferences.getString("PRONOUN", "").toString())
        overlayIconSwitch.setChecked(prefs.preferences.getBoolean("OVERLAY_ENABLED", true))
        welcomeSwitch.setChecked(prefs.preferences.getBoolean("GREETING_ENABLED", true))
        welcomeWaitAudioSwitch.setChecked(prefs.preferences.getBoolean("WELCOME_WAIT_AUDIO_READY", false))
        createLogFileSwitch.setChecked(prefs.preferences.getBoolean("CREATE_LOG_FILE_ENABLED", false))
        welcomeMessageEditText.setText(
            prefs.preferences.getString("WELCOME_MESSAGE", getString(R.string.welcome_message_text)).toString()
        )
        videoWarningSwitch.setChecked(prefs.preferences.getBoolean("VIDEO_WARNING", true))
        // Three cases. If the switch is on and both permissions are granted, the overlay starts.
        // If the switch is off, a hide intent is sent. If the switch is on but a permission is
        // missing, nothing happens here; the setup chain starts the overlay once permissions
        // arrive.
        if (overlayIconSwitch.isChecked && Settings.canDrawOverlays(this) && PermissionHelper.hasRequiredPermissions(this)) {
            startOverlayService(true)
        } else if (!overlayIconSwitch.isChecked) {
            startOverlayService(false)
        }

        // ===== Cách sắp xếp phát lại nhạc (tuần tự hoặc trộn ngẫu nhiên) =====
        val playlistOrderSpinner: Spinner = findViewById(R.id.spinnerPlaylistOrder)
        val playlistOrderItems = listOf(
            getString(R.string.playlist_order_sequential),
            getString(R.string.playlist_order_random)
        )
        val playlistOrderAdapter = ArrayAdapter(this, R.layout.spinner_item, playlistOrderItems)
        playlistOrderAdapter.setDropDownViewResource(R.layout.spinner_item)
        playlistOrderSpinner.setAdapter(playlistOrderAdapter)
        // A local var captured by the listener below. It is cleared before the listener is
        // attached, so a later callback for the restored position just writes the same mode again.
        var playlistOrderSpinnerSuppressed = true
        // RANDOM maps to position 1. Every other mode shows as position 0 (sequential), matching
        // the two items of playlistOrderItems.
        playlistOrderSpinner.setSelection(
            if (PlaybackSettingsManager.getPlaylistOrderMode(this) ==
                PlaybackSettingsManager.PlaylistOrderMode.RANDOM
            ) 1 else 0,
            false
        )
        playlistOrderSpinnerSuppressed = false
        playlistOrderSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (playlistOrderSpinnerSuppressed) return
                val mode = if (position == 1) PlaybackSettingsManager.PlaylistOrderMode.RANDOM
                           else PlaybackSettingsManager.PlaylistOrderMode.SEQUENTIAL
                // Stores the enum name under playlist_order_mode in the playback_settings file.
                // For example, choosing position 1 stores "RANDOM", and position 0 stores
                // "SEQUENTIAL".
                getSharedPreferences("playback_settings", Context.MODE_PRIVATE)
                    .edit().putString("playlist_order_mode", mode.name).apply()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        })

        // ===== Chọn ứng dụng bản đồ người dùng muốn dùng (Spinner).
        // Chỉ liệt kê app quét thấy có cài trên máy.
        // Nếu chưa cài app nào thì hiện lời khuyên (tvMapAppsEmpty).
        val mapChoiceSpinner: Spinner = findViewById(R.id.spinnerMapChoice)
        val mapDefaultLabel: TextView = findViewById(R.id.tvDefaultMap)
        val mapAppsEmptyHint: TextView = findViewById(R.id.tvMapAppsEmpty)
        val autoOpenMapSwitch: SwitchCompat = findViewById(R.id.switchAutoOpenMapOnStart)

        // Đặt trạng thái ban đầu cho công tắc từ ghi nhớ người dùng.
        autoOpenMapSwitch.setChecked(prefs.preferences.getBoolean("AUTO_OPEN_MAP_ON_START", false))

        // Quét ứng dụng bản đồ đã cài trên máy.
        val savedMapDefault = runBlocking { UserPreferencesStore(applicationContext).getMapDefault() }
        // A null result (the stored query matches no installed app) becomes an empty string, which
        // the listener below also writes for the automatic entry.
        GlobalData.mapDefault = MapAppResolver.findPackageForQuery(this, savedMapDefault) ?: ""
        // The order of this list fixes the spinner positions: the app at index i appears at
        // position i+1.
        mapApps = MapAppResolver.getInstalledMapApps(this)

        if (mapApps.isEmpty()) {
            // (1) tvDefaultMap + (2) tvMapAppsEmpty hiện (3) Spinner ẩn
            mapDefaultLabel.visibility = View.VISIBLE
            mapAppsEmptyHint.visibility = View.VISIBLE
            mapChoiceSpinner.visibility = View.GONE
        } else {
            // Có ứng dụng bản đồ trên thiết bị → hiện Spinner, ẩn thông báo
            mapDefaultLabel.visibility = View.VISIBLE
            mapAppsEmptyHint.visibility = View.GONE
            mapChoiceSpinner.visibility = View.VISIBLE

            // Position 0 is the automatic entry, and each installed app follows it. The listener
            // reverses this offset.
            val spinnerItems = mutableListOf(getString(R.string.map_default_auto))
            spinnerItems.addAll(mapApps.map { it.displayName })
            mapChoiceSpinner.adapter = ArrayAdapter(this, R.layout.spinner_item, spinnerItems)

            val vietmapPref = MapAppResolver.vietmapPackages

            // Ưu tiên GlobalData.mapDefault; nếu trống thì đọc lại từ UserPreferencesStore.
            val effectivePref = GlobalData.mapDefault
                .ifBlank { runBlocking { UserPreferencesStore(applicationContext).getMapDefault() } }

            // Tìm package của app bản đồ được chọn
            val pickedPackage = MapAppResolver.findPackageForQuery(this, effectivePref)

            // Example: mapApps = [A, B, C] and pickedPackage is B's package. prefIdx is 1, so
            // selectedIndex is 2. A package that is missing from mapApps, or no match at all,
            // selects 0 (automatic).
            val selectedIndex = if (pickedPackage != null) {
                val prefIdx = mapApps.indexOfFirst { it.packageName == pickedPackage }
                if (prefIdx >= 0) prefIdx + 1 else 0
            } else {
                0
            }
            mapSpinnerSuppressed = true
            mapChoiceSpinner.setSelection(selectedIndex)
            mapSpinnerSuppressed = false

            mapChoiceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: android.view.View?,
                    position: Int,
                    id: Long
                ) {
                    if (mapSpinnerSuppressed) return
                    // Example: position 0 saves "" (automatic); position 2 saves
                    // mapApps[1].packageName.
                    val newChoice = if (position == 0) "" else mapApps[position - 1].packageName
                    viewModel.setMapDefault(newChoice)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }

        // Hiển thị ảnh đại diện người dùng
        val avatarImage: ImageView = findViewById(R.id.avatarPreview)
        val profileImagePath = prefs.preferences.getString("PROFILE_IMAGE_PATH", "").toString()
        // An empty stored path shows the bundled drawable instead. Both branches pass through
        // Glide with a circle crop.
        if (!profileImagePath.equals("")) {
            val file = File(profileImagePath)
            Glide.with(this)
                .load(file)
                .apply(RequestOptions().circleCrop())
                .into(avatarImage)
        } else {
            Glide.with(this)
                .load(R.drawable.thuky_thanhthao)
                .apply(RequestOptions().circleCrop())
                .into(avatarImage)
        }

        // ── Thứ tự ưu tiên nguồn nhạc (danh sách + nút cài đặt) ──────────────────────
        val musicSourceOrderList: RecyclerView = findViewById(R.id.rvMusicSourceOrder)
        val musicSourceOrderNote: TextView = findViewById(R.id.tvMusicSourceOrderNote)
        val musicSourceInstallLayout: LinearLayout = findViewById(R.id.layoutMusicSourceInstall)
        val musicSourceInstallMsg: TextView = findViewById(R.id.tvMusicSourceInstallMessage)
        val btnInstallYoutube: Button = findViewById(R.id.btnInstallYoutube)
        val btnInstallSpotify: Button = findViewById(R.id.btnInstallSpotify)
        musicSourceOrderNote.setText(R.string.music_source_order_note)
        musicSourceOrderNote.visibility = View.VISIBLE
        // Built once right away from the current data, then rebuilt in the refreshAllowedEmails
        // callback, so the list reflects the refreshed access data once that completes.
        MusicSourceOrderUi.setupSourceOrderUi(
            this, musicSourceOrderList, musicSourceInstallLayout, musicSourceInstallMsg,
            btnInstallYoutube, btnInstallSpotify
        )
        SpotifyAccessStore.refreshAllowedEmails(this) {
            MusicSourceOrderUi.setupSourceOrderUi(
                this, musicSourceOrderList, musicSourceInstallLayout, musicSourceInstallMsg,
                btnInstallYoutube, btnInstallSpotify
            )
        }

        // advisory dialog
        run {
            // Missing music sources are looked up on each onCreate. The advisory dialog itself
            // appears at most once, because of the flag below.
            val missing = MusicAppDetector.getMissingSources(this)
            if (missing.isNotEmpty()) {
                val spPlayback = getSharedPreferences("playback_settings", Context.MODE_PRIVATE)
                val advisoryShown = spPlayback.getBoolean("music_source_install_advisory_shown", false)
                if (!advisoryShown) {
                    // The flag is written before the dialog is shown, so dismissing it, tapping
                    // Later or recreating the screen never shows it again.
                    spPlayback.edit().putBoolean("music_source_install_advisory_shown", true).apply()
                    // Display names are joined with ", ". For example, two missing sources produce
                    // "A, B" in the advisory text.
                    val missingNames = missing.joinToString(", ") { getString(it.displayNameRes()) }
                    val dialogBuilder = android.app.AlertDialog.Builder(this)
                        .setTitle(R.string.music_source_install_title)
                        .setMessage(getString(R.string.music_source_install_advisory, missingNames))
                        .setNegativeButton(R.string.map_apps_advisory_later, null)
                    // Each install button is added only for a source that is actually missing, so
                    // the dialog can have one or two install buttons next to Later.
                    if (MusicSource.YOUTUBE in missing) {
                        dialogBuilder.setNeutralButton(R.string.music_source_install_youtube) { _, _ ->
                            MusicAppDetector.openInStore(this, MusicSource.YOUTUBE)
                        }
                    }
                    if (MusicSource.SPOTIFY in missing) {
                        dialogBuilder.setPositiveButton(R.string.music_source_install_spotify) { _, _ ->
                            MusicAppDetector.openInStore(this, MusicSource.SPOTIFY)
                        }
                    }
                    dialogBuilder.show()
                }
            }
        }

        // ---- Listener cho ô nhập và công tắc ----
        pronounEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Runs after every keystroke and passes the whole current text to the view model,
                // not just the change.
                viewModel.setPronoun(s.toString())
            }
        })

        // Checked-change listeners are attached only after the setChecked calls above, so
        // restoring stored values does not fire them. Each listener is told apart only by its
        // integer argument.
        overlayIconSwitch.setOnCheckedChangeListener(SettingsCheckedChangeListener(this, 1))
        welcomeSwitch.setOnCheckedChangeListener(SettingsCheckedChangeListener(this, 2))
        welcomeWaitAudioSwitch.setOnCheckedChangeListener(SettingsCheckedChangeListener(this, 3))
        createLogFileSwitch.setOnCheckedChangeListener(SettingsCheckedChangeListener(this, 4))

        // Đánh dấu nút ngôn ngữ đang dùng
        lifecycleScope.launch {
            val code = userPrefsStore.getAppLanguage()
            val isVi = code == "vi"
            val isEn = code == "en"
            viButton.isSelected = isVi
            enButton.isSelected = isEn
            viButton.alpha = if (isVi) 1f else 0.5f
            enButton.alpha = if (isEn) 1f else 0.5f
        }

        // Đổi ngôn ngữ rồi báo OverlayService cập nhật
        viButton.setOnClickListener {
            lifecycleScope.launch {
                // Tapping the language already in use returns early, so no locale change and no
                // OverlayService intent happen.
                if (userPrefsStore.getAppLanguage() == "vi") return@launch
                AppLocaleManager.setAppLanguage(this@SettingsActivity, "vi")
                val intent = Intent(this@SettingsActivity, OverlayService::class.java)
                intent.action = "vn.ixlavel.myassistant.LOCALE_CHANGED"
                // After the app language is switched, the overlay service is started as a
                // foreground service with the LOCALE_CHANGED action, so it can update its own
                // text.
                ContextCompat.startForegroundService(this@SettingsActivity, intent)
            }
        }
        enButton.setOnClickListener {
            lifecycleScope.launch {
                if (userPrefsStore.getAppLanguage() == "en") return@launch
                AppLocaleManager.setAppLanguage(this@SettingsActivity, "en")
                val intent = Intent(this@SettingsActivity, OverlayService::class.java)
                intent.action = "vn.ixlavel.myassistant.LOCALE_CHANGED"
                ContextCompat.startForegroundService(this@SettingsActivity, intent)
            }
        }

        autoOpenMapSwitch.setOnCheckedChangeListener(SettingsCheckedChangeListener(this, 0))
        welcomeMessageEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                viewModel.setWelcomeMessage(s.toString())
            }
        })
        videoWarningSwitch.setOnCheckedChangeListener(SettingsCheckedChangeListener(this, 5))

        avatarPreview.setOnClickListener(SettingsClickListener(this, 8))

        // ---- Gửi báo cáo ----
        val sendReportButton: Button = findViewById(R.id.btnSendReport)
        sendReportButton.setOnClickListener(SettingsClickListener(this, 10))

        // ---- Crash log chẩn đoán ----
        val crashLogInfo: TextView = findViewById(R.id.tvCrashInfo)
        val sendCrashLogButton: Button = findViewById(R.id.btnSendCrashLog)
        val crashLogDir = CrashHandler.getCrashDirectory(this)
        // Keeps only regular files named crash_android_*.log, newest first by lastModified. If
        // listFiles returns null (for example, the directory is missing), the list ends up empty
        // through orEmpty and the crash section stays hidden.
        val latestCrashLog = crashLogDir.listFiles { file ->
            file.isFile && file.name.startsWith("crash_android_") && file.name.endsWith(".log")
        }?.sortedByDescending { it.lastModified() }.orEmpty()
        if (latestCrashLog.isNotEmpty()) {
            val latestFile = latestCrashLog.first()
            // Shows how many logs exist and the name of the newest one. Only that newest file is
            // handed to the send-button listener.
            crashLogInfo.text = getString(R.string.crash_log_info, latestCrashLog.size, latestFile.name)
            crashLogInfo.visibility = View.VISIBLE
            sendCrashLogButton.visibility = View.VISIBLE
            sendCrashLogButton.setOnClickListener(PairClickListener(0, this, latestFile))
        }

        // ---- Chat quota — mở dialog nạp thêm ----
        val chatQuotaButton: Button = findViewById(R.id.btnTopUpChat)
        chatQuotaButton.setOnClickListener(SettingsClickListener(this, 11))

        // ---- Giới thiệu bạn bè ----
        val referralButton: android.widget.Button = findViewById(R.id.btnReferral)
        referralButton.setOnClickListener(SettingsClickListener(this, 12))

        // ---- Xử lý Intent khởi chạy để hiển thị phần mua thêm ----
        handleLaunchIntent(intent)

        // ---- Khôi phục lại PayOS nếu cần ----
        (paymentManager.getProvider() as PayOSPaymentManager).restoreStateIfNeeded(this)

        // ---- Kiểm tra cập nhật thủ công ----
        val updateButton: Button = findViewById(R.id.btnCheckUpdate)
        // The button is disabled while the check runs and enabled again once checkForUpdates
        // returns. The coroutine belongs to lifecycleScope, so it is cancelled if the activity is
        // destroyed mid-check.
        updateButton.setOnClickListener {
            updateButton.isEnabled = false
            lifecycleScope.launch {
                AppUpdateManager.checkForUpdates(this@SettingsActivity, true)
                updateButton.isEnabled = true
            }
        }

        // ---- Đăng ký là trợ lý mặc định ----
        setDefaultAssistantButton.text = AssistantRoleHelper.getDefaultAssistantLabel(this)
        // ButtonClickAction receives the button itself along with the activity. The label set just
        // above is refreshed again in onResume and after the role result in onActivityResult.
        setDefaultAssistantButton.setOnClickListener(ButtonClickAction(this, setDefaultAssistantButton))
        AssistantRoleHelper.maybeRequestAssistantRole(this, false)

        // ---- Nút kiểm thử (chỉ hiện với tài khoản debug) ----
        val testVoiceCommandButton: Button = findViewById(R.id.btnTestVoiceCommand)
        val testVolumeSolution1: Button = findViewById(R.id.btnTestVolumeSolution1)
        val testVolumeSolution2: Button = findViewById(R.id.btnTestVolumeSolution2)
        val testVolumeSolution3: Button = findViewById(R.id.btnTestVolumeSolution3)
        testVoiceCommandButton.setOnClickListener(SettingsClickListener(this, 13))
        testVolumeSolution1.setOnClickListener(SettingsClickListener(this, 0))
        testVolumeSolution2.setOnClickListener(SettingsClickListener(this, 1))
        testVolumeSolution3.setOnClickListener(SettingsClickListener(this, 2))

        // ---- Thêm địa chỉ ----
        addAddressButton.setOnClickListener(SettingsClickListener(this, 3))

        // ---- Chính sách & điều khoản ----
        val privacyButton: Button = findViewById(R.id.btnPrivacy)
        val termsButton:   Button = findViewById(R.id.btnTerms)
        privacyButton.setOnClickListener(SettingsClickListener(this, 4))
        termsButton.setOnClickListener(SettingsClickListener(this, 5))

        // ---- Đóng ----
        val closeButton: Button = findViewById(R.id.btnClose)
        closeButton.setOnClickListener(SettingsClickListener(this, 6))

        // ---- Đăng nhập Google ----
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .requestScopes(
                Scope("https://www.googleapis.com/auth/youtube.readonly")
            )
            .build()
        // The options request an ID token for the default_web_client_id string resource, the email
        // address and a read-only YouTube scope. onActivityResult rejects any account that returns
        // without that token.
        googleSignInClient = GoogleSignIn.getClient(this, gso)

        // check đăng nhập lần đầu nếu không thì hiện nút đăng nhập
        Glide.with(this)
            .load(R.drawable.oval_border)
            .apply(RequestOptions().circleCrop())
            .into(this.findViewById<ImageView>(R.id.accountIcon))

        // A cached account fills in the name, photo and logout label right away and starts the
        // Firebase sign-in. Without one, the button shows the login hint and the debug controls
        // are hidden.
        val account = GoogleSignIn.getLastSignedInAccount(this)
        if (account != null) {
            displayUserInfo(account)
            logoutButton.text = getString(R.string.exit)
            // Đăng nhập Firebase nếu cần
            FirebaseAuthSession.signInIfNeeded(this)
        } else {
            logoutButton.text = getString(R.string.chat_quota_login_hint)
            updateDebugVisibility(null)
        }

        // Attached to the same listener whether or not an account is signed in. Only the label set
        // above differs.
        logoutButton.setOnClickListener(SettingsClickListener(this, 7))

        val isSetup = AppVersionHelper.isSetupInProgress(this)

        // Raised before permissions are requested, so every onResume keeps retrying
        // requestOverlayAndMusicPermissions until its one-time block clears this flag.
        overlayCheckPending = true
        // Xin quyền bắt buộc lần đầu cài app + thu thập nhạc
        val permsToRequest = mutableListOf<String>()
        // General and call permissions are requested together under code 101. If none are missing,
        // the chain skips straight to the overlay and music step.
        permsToRequest.addAll(PermissionHelper.missingPermissions(this))
        permsToRequest.addAll(PermissionHelper.missingCallPermissions(this))
        if (permsToRequest.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permsToRequest.toTypedArray(), 101)
        } else {
            requestOverlayAndMusicPermissions()
        }
    }

    /**
     * Declared after onCreate, but its initializer runs at construction, so it is false until
     * onCreate raises it.
     */
    var overlayCheckPending = false

    lateinit var mainActivityLauncher: ActivityResultLauncher<Intent>

    // Sau khi có quyền cơ bản: xin overlay, quét nhạc và bật overlay (chỉ một lần).
    fun requestOverlayAndMusicPermissions() {
        if (PermissionHelper.hasRequiredPermissions(this)) {
            if (Settings.canDrawOverlays(this)) {
                // Đủ quyền overlay --> chạy setup lần đầu
                if (!initialSetupDone) {
                    initialSetupDone = true
                    overlayCheckPending = false

                    // Audio access is checked with READ_MEDIA_AUDIO on API 33 and above, and with
                    // READ_EXTERNAL_STORAGE below that. Without it, the scan is skipped but
                    // initialSetupDone is still set, so the scan is not retried later in this
                    // instance.
                    val hasMedia = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.READ_MEDIA_AUDIO
                        ) == PackageManager.PERMISSION_GRANTED
                    } else {
                        ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ) == PackageManager.PERMISSION_GRANTED
                    }

                    // Quét nhạc khi đã có quyền đọc nhạc
                    if (hasMedia) {
                        musicScanRunning = true
                        musicCollector.scanMusicFiles(SettingsResultHandler(this, 1))
                    }

                    // Bật overlay nếu người dùng đã bật
                    if (prefs.preferences.getBoolean("OVERLAY_ENABLED", true) &&
                        Settings.canDrawOverlays(this) &&
                        PermissionHelper.hasRequiredPermissions(this)) {
                        startOverlayService(true)
                    }
                }
            } else if (!overlayPermissionRequested) {
                // Set before launching, so the onResume that follows the return from the settings
                // screen cannot open the screen a second time. That onResume retries the chain,
                // since overlayCheckPending is still true.
                overlayPermissionRequested = true
                val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    "package:$packageName".toUri()
                )
                overlayPermissionLauncher.launch(intent)
            }
        }
    }

    /**
     * The test buttons and the two debug switches appear only when the account's email equals one
     * fixed address, ignoring case. A null account or a missing email hides all six.
     */
    fun updateDebugVisibility(account: GoogleSignInAccount?) {
        val isDebugAccount = account?.email?.equals("debug.user@mail.example", ignoreCase = true) == true
        val visibility = if (isDebugAccount) View.VISIBLE else View.GONE
        findViewById<Button>(R.id.btnTestVoiceCommand).visibility = visibility
        findViewById<Button>(R.id.btnTestVolumeSolution1).visibility = visibility
        findViewById<Button>(R.id.btnTestVolumeSolution2).visibility = visibility
        findViewById<Button>(R.id.btnTestVolumeSolution3).visibility = visibility
        findViewById<SwitchCompat>(R.id.switchCreateLogFile).visibility = visibility
        findViewById<SwitchCompat>(R.id.switchWelcomeWaitAudio).visibility = visibility
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Grant results are not inspected. requestOverlayAndMusicPermissions checks the
        // permissions again and does nothing if any required one is still denied.
        if (requestCode == 101) {
            requestOverlayAndMusicPermissions()
        }
    }

    /**
     * Resume runs four things in order: the payment provider's resume hook, the assistant label
     * refresh, the setup retry while the persisted flag or overlayCheckPending is on, and any
     * parked purchase.
     */
    override fun onResume() {
        super.onResume()
        (paymentManager.getProvider() as PayOSPaymentManager).onActivityResume(this)

        // Làm mới nhãn nút trợ lý mặc định khi quay lại Cài đặt
        findViewById<Button>(R.id.btnSetDefaultAssistant)?.text =
            AssistantRoleHelper.getDefaultAssistantLabel(this)

        // Xin quyền overlay + quét nhạc mỗi lần resume nếu đang setup
        if (AppVersionHelper.isSetupInProgress(this) || overlayCheckPending) {
            requestOverlayAndMusicPermissions()
        }

        // Xử lý thanh toán đang chờ
        processPendingPayment()
    }

    override fun onDestroy() {
        // Mở lại SettingsActivity nếu bị destroy khi setup chưa xong
        if (!isChangingConfigurations && !setupInProgress && AppVersionHelper.isSetupInProgress(this)) {
            Log.i("SettingsActivity", "Setup chưa xong — mở lại SettingsActivity sau khi bị destroy")
            // The new activity is started 300 ms later on the main looper, after this instance
            // finishes tearing down.
            Handler(Looper.getMainLooper()).postDelayed({
                val relaunch = Intent(this, SettingsActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT        // không reset backstack
                    putExtra("first_setup", true)
                }
                startActivity(relaunch)
            }, 300)
        }
        super.onDestroy()
    }

    override fun finish() {
        // Both the persisted setup flag and a running music scan block closing, unless
        // setupInProgress overrides them. In that case the call is logged and ignored.
        if (!setupInProgress && (AppVersionHelper.isSetupInProgress(this) || musicScanRunning)) {
            Log.i("SettingsActivity", "Chặn finish() tự động — setup/scan đang chạy")
            return
        }
        super.finish()
    }

    override fun finishAndRemoveTask() {
        // Uses the same conditions as finish(), so the screen cannot be removed along with its
        // task either while setup or the scan is pending.
        if (!setupInProgress && (AppVersionHelper.isSetupInProgress(this) || musicScanRunning)) {
            Log.i("SettingsActivity", "Chặn finishAndRemoveTask() tự động — setup/scan đang chạy")
            return
        }
        super.finishAndRemoveTask()
    }

    /**
     * The request code that onActivityResult matches to identify a Google sign-in result.
     */
    val signInRequestCode = 9001

    @MainThread
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // ---- Kết quả RoleManager (ASSISTANT) ----
        if (requestCode == 9901) {
            // The outcome is decided by querying the current role state. The resultCode is only
            // logged. If the app is not the default, a toast is shown and the system assistant
            // settings are opened.
            val isAssistant = AssistantRoleHelper.isDefaultAssistant(this)
            findViewById<TextView>(R.id.btnSetDefaultAssistant)?.text =
                AssistantRoleHelper.getDefaultAssistantLabel(this)
            Log.d("AssistantRole", "request role resultCode=$resultCode isDefault=$isAssistant")
            if (isAssistant) {
                Toast.makeText(this, R.string.toast_default_assistant_granted, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, R.string.toast_default_assistant_not_set, Toast.LENGTH_LONG).show()
                // Mở Cài đặt Android
                AssistantRoleHelper.openAssistantSettings(this)
            }
            return
        }

        if (requestCode == signInRequestCode) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws ApiException when sign-in fails or is cancelled. The catch
                // below only logs it, so the screen stays unchanged.
                val account = task.getResult(ApiException::class.java)
                if (account.idToken.isNullOrBlank()) {
                    Log.e("GoogleSignIn", "idToken is null — kiểm tra default_web_client_id")
                    Toast.makeText(this, getString(R.string.toast_google_token_failed), Toast.LENGTH_SHORT).show()
                } else {
                    // The token is kept, but the sign-in continues only through the consent
                    // dialog's buttons.
                    idToken = account.idToken
                    // KHÔNG ghi consent ở đây — hỏi người dùng trong consent dialog.
                    requestUserConsent(account)
                }
            } catch (e: ApiException) {
                Log.d("GoogleSignIn", "Sign-in failed", e)
                // User cancel hoặc lỗi
            }
        } else if (requestCode == 1001 && resultCode == Activity.RESULT_OK && data != null) {
            // requestCode == 1001: vị trí chọn trên bản đồ
            val uri = data.data ?: return
            // URI dạng geo:...
            val uriStr = uri.toString()
            // Strips the geo: prefix, and substringAfter returns the whole string when there is
            // none. Example: "geo:10.77,106.70" becomes "10.77,106.70"; any query part after the
            // coordinates stays in the text.
            val coords = uriStr.substringAfter("geo:", uriStr)

            val dialogView = layoutInflater.inflate(R.layout.dialog_add_address, null)
            val nameInput = dialogView.findViewById<android.widget.EditText>(R.id.etName)
            val addressInput = dialogView.findViewById<android.widget.EditText>(R.id.etAddress)
            val coordsInput = dialogView.findViewById<android.widget.EditText>(R.id.etCoordinates)
            // Only the coordinates are prefilled. Name and address are typed by the user, and all
            // three fields go to AddressSaveClickListener.
            coordsInput.setText(coords)

            AlertDialog.Builder(this)
                .setTitle(getString(R.string.add_address_new_title))
                .setView(dialogView)
                .setPositiveButton(getString(R.string.save), AddressSaveClickListener(nameInput, addressInput, coordsInput, this))
                .setNegativeButton(getString(R.string.overlay_dialog_cancel), null)
                .show()
        }
    }

    /** Đọc danh sách địa chỉ từ AddressRepository. */
    fun getAddressList(): List<AddressInfo> {
        // Holds the calling thread until the repository returns every stored address.
        return runBlocking {
            AddressRepository.getInstance(applicationContext).getAll()
        }
    }

    /** Ghi danh sách địa chỉ vào AddressRepository. */
    fun saveAddressList(addresses: ArrayList<AddressInfo>) {
        runBlocking {
            // The given list replaces everything the repository holds, so a caller must pass the
            // full list, not just additions.
            AddressRepository.getInstance(applicationContext).replaceAll(addresses)
        }
    }

    // Dialog consent — bắt buộc người dùng đồng ý trước khi tiếp tục đăng nhập
    @MainThread
    fun requestUserConsent(account: GoogleSignInAccount) {
        // The dialog cannot be cancelled, so back presses and outside touches do not dismiss it.
        // Only the agree and decline listeners receive the dialog to close it, while the view
        // button opens the policy.
        android.util.Log.d("GoogleSignIn", "requestUserConsent")

        val dialogView = layoutInflater.inflate(R.layout.dialog_privacy_consent, null)
        val dialog =
            MaterialAlertDialogBuilder(this, R.style.MyAlertDialogTheme)
                .setView(dialogView)
                .setBackgroundInsetStart(0)
                .setBackgroundInsetEnd(0)
                .setBackgroundInsetTop(0)
                .setBackgroundInsetBottom(0)
                .setCancelable(false)
                .create()

        dialogView.findViewById<Button>(R.id.btnPrivacyAgree)
            .setOnClickListener(DialogClickListener(dialog, this, account, 1))
        dialogView.findViewById<Button>(R.id.btnPrivacyView)
            .setOnClickListener(SettingsClickListener(this, 9))
        dialogView.findViewById<Button>(R.id.btnPrivacyDecline)
            .setOnClickListener(SignOutClickListener(dialog, this, 1))

        dialog.show()
        // Runs after show(), once dialogView is attached under the window's decor view. Before
        // that its parent chain is empty and the loop in adjustDialogWindow would change nothing.
        adjustDialogWindow(dialog, dialogView)
    }

    fun openUrl(url: String) {
        // FLAG_ACTIVITY_NEW_TASK is added to the view intent, so the URL opens in its own task.
        startActivity(Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)).apply {
            addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        })
    }

    // Chỉnh cửa sổ dialog:
    //   1. Nền cửa sổ trong suốt để dialogView tự xử lý background bo tròn.
    //   2. Chiều rộng bằng 92% chiều ngang màn hình.
    //   3. Xóa nền và padding của các view cha cho tới decorView.
    fun adjustDialogWindow(dialog: AlertDialog, dialogView: View) {
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The result is truncated by toInt. Example: a 1080 px wide screen gives 1080 × 0.92 =
            // 993.6, so the width is 993 px.
            val widthPx = (resources.displayMetrics.widthPixels * 0.92f).toInt()
            setLayout(widthPx, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        var parent = dialogView.parent as? View
        // Clears background and padding on each ancestor up to the decor view, but not on the
        // decor view itself, so only the dialog view's own rounded background is visible.
        while (parent != null && parent != dialog.window?.decorView) {
            parent.background = null
            parent.setPadding(0, 0, 0, 0)
            parent = parent.parent as? View
        }
    }

    fun startOverlayService(isStart: Boolean) {
        // Both branches start OverlayService with LAYOUT_TYPE MIC and an empty CALL_FROM. Stopping
        // is signalled only by the extra HIDE_LAYOUT extra, still through startForegroundService.
        if (isStart) {
            val intent = Intent(this, OverlayService::class.java)
            intent.putExtra("CALL_FROM", "")
            intent.putExtra("LAYOUT_TYPE", "MIC")
            startForegroundService(intent)
        } else {
            val intent = Intent(this, OverlayService::class.java)
            intent.putExtra("CALL_FROM", "")
            intent.putExtra("HIDE_LAYOUT", "MIC")
            intent.putExtra("LAYOUT_TYPE", "MIC")
            startForegroundService(intent)
        }
    }


    @MainThread
    fun displayUserInfo(account: GoogleSignInAccount) {
        // Missing fields fall back to fixed English text. The name is shown, and the email is only
        // logged.
        val email   = account.email ?: "No email"
        val userName = account.displayName ?: "No name"
        Log.d("GoogleSignIn", "displayUserInfo email=$email, name=$userName, photoUrl=${account.photoUrl}")
        val photoUrl= account.photoUrl
        findViewById<TextView>(R.id.accountName).text = userName
        findViewById<Button>(R.id.btnLogout).text = getString(R.string.exit)
        updateDebugVisibility(account)
        // Ảnh đại diện tài khoản
        val imageView: ImageView = findViewById(R.id.accountIcon)
        if (photoUrl != null) {
            // Tải ảnh đại diện
            MyApp.applicationScope.launch {
                try {
                    val client = OkHttpClient()
                    val request = Request.Builder().url(photoUrl.toString()).build()
                    val bitmap = client.newCall(request).execute().use { response ->
                        BitmapFactory.decodeStream(response.body?.byteStream())
                    }
                    runOnUiThread {
                        imageView.setImageBitmap(bitmap)
                    }
                } catch (e: Exception) {
                    // Any exception, including a network failure, falls back to ic_profile on the
                    // UI thread.
                    Log.e("ImageLoad", "Error loading image: ${e.message}")
                    runOnUiThread {
                        // Lỗi thì dùng icon mặc định
                        imageView.setImageResource(R.drawable.ic_profile)
                    }
                }
            }
        } else {
            // Default placeholder icon
            imageView.setImageResource(R.drawable.ic_profile)
        }
    }

    // -------------------- PayOS / PaymentManager deeplink --------------------

    fun handleLaunchIntent(intent: Intent?) {
        if (intent == null) return
        // A package extra that is blank or only whitespace becomes null after trimming, so it does
        // not trigger a purchase.
        showChatTopUp = intent.getBooleanExtra("extra_show_chat_topup", false)
        pendingPaymentPackage = intent.getStringExtra("extra_launch_payment_package")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        if (showChatTopUp || pendingPaymentPackage != null) {
            // Ngăn không cho các lần khởi tạo lại SettingsActivity sau đó nhận lại cùng dữ liệu mua hàng.
            intent.removeExtra("extra_show_chat_topup")
            intent.removeExtra("extra_launch_payment_package")
        }
    }

    /**
     * A pending package wins. Both fields are cleared before the purchase starts, so the extra
     * onResume call after onNewIntent does nothing. A top-up request without a package opens the
     * top-up dialog instead.
     */
    fun processPendingPayment() {
        val pkg = pendingPaymentPackage
        if (pkg != null) {
            pendingPaymentPackage = null
            showChatTopUp = false
            val purchaseCallback = PurchaseCallback(8)
            val resultHandler = SettingsResultHandler(this, 0)
            val packageType = pkg.trim()
            // Số tiền (VND) theo gói chat
            val amount = when (packageType.trim()) {
                "ADD_1000_CHATS" -> 50000
                "ADD_6000_CHATS" -> 200000
                "ADD_350_CHATS" -> 20000
                "ADD_2500_CHATS" -> 100000
                else -> null
            }
            if (amount == null) {
                resultHandler.invoke("INVALID_PACKAGE")
                return
            }
            paymentManager.startPurchase(this, amount, packageType, purchaseCallback, resultHandler)
            return
        }
        if (showChatTopUp) {
            showChatTopUp = false
            ChatTopUpUi.showTopUpDialog(this, paymentManager, null)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent() return the new intent, so its extras are the ones
        // handleLaunchIntent removes.
        setIntent(intent)
        handleLaunchIntent(intent)
        processPendingPayment()
    }

    /** Manual update check (ButtonClickAction); the button is enabled again when it ends. */
    suspend fun checkForAppUpdate(button: Button) {
        // A suspend variant of the update-button handler in onCreate. The button is enabled again
        // only after checkForUpdates returns.
        AppUpdateManager.checkForUpdates(this, true)
        button.isEnabled = true
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restored flags default to false, so a bundle saved without them starts the setup chain
        // fresh.
        overlayPermissionRequested = savedInstanceState.getBoolean("overlay_permission_requested", false)
        initialSetupDone = savedInstanceState.getBoolean("initial_setup_done", false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only these two setup guards are saved. overlayCheckPending, musicScanRunning and the
        // payment fields start from their initial values after recreation.
        outState.putBoolean("overlay_permission_requested", overlayPermissionRequested)
        outState.putBoolean("initial_setup_done", initialSetupDone)
    }

    companion object {
        const val NONE = 0
    }
}
