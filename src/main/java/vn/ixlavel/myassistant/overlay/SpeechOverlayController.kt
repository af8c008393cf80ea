/*
 * Manages the app's floating windows added through WindowManager: a draggable 48 dp bubble, a
 * player panel and a listening panel, inflated on first request and then reused from overlayViews
 * by type. showOverlay hides or shows those windows by type. For the listening panel it also
 * refreshes the quota line, checks permission and recognizer availability, and then starts speech
 * recognition through OverlayService; toogleListening flips that same panel between listening and
 * hidden. Dragging the bubble moves its window, stores its position in preferences, and shows a
 * bottom delete zone whose hit-test, colour tween and fade-out share the deleteZone* fields and
 * colorAnimator. Dropping the bubble on that zone removes its window and clears its saved
 * position, while quota text is cached for a minute and refetched through ChatQuotaHelper under a
 * pending flag and a request token.
 */
package vn.ixlavel.myassistant.overlay

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.SpeechRecognizer
import android.util.Log
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.animation.ObjectAnimator
import app.overlay.OverlayClickListener
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import vn.ixlavel.myassistant.ChatQuotaHelper
import vn.ixlavel.myassistant.ChatQuotaInfo
import vn.ixlavel.myassistant.GlobalData
import vn.ixlavel.myassistant.Logger
import vn.ixlavel.myassistant.MyPlayer
import vn.ixlavel.myassistant.OverlayService
import vn.ixlavel.myassistant.PermissionHelper
import vn.ixlavel.myassistant.PlayerAction
import vn.ixlavel.myassistant.R
import vn.ixlavel.myassistant.Speech
import vn.ixlavel.myassistant.WaveView

/** Action of the in-app broadcast that asks for a page of the app. */
private const val OPEN_MAIN_ACTIVITY_RECEIVER = "vn.ixlavel.myassistant.OPEN_MAIN_ACTIVITY"

/**
 * Holds the overlay state for one OverlayService; every window added here uses
 * TYPE_APPLICATION_OVERLAY, which Android only allows when the app holds the draw-over-other-apps
 * permission.
 */
internal class SpeechOverlayController(
    private val context: Context,
    @JvmField val windowManager: WindowManager,
    val overlayService: OverlayService,
) {
    /**
     * Overlay windows keyed by "MIC", "PLAYER" or "LISTENING"; the linked map keeps insertion
     * order, which is the order showOverlay walks when hiding the others. An entry is stored just
     * before addView and removed again if addView throws.
     */
    val overlayViews = linkedMapOf<String, View>()

    /**
     * Both point into the LISTENING panel; resultText is re-read from the panel before the hint or
     * permission message is written into it.
     */
    var waveView: WaveView? = null
    var resultText: TextView? = null

    /**
     * The delete zone is inflated on the first drag and then kept: removeDeleteZone detaches its
     * window but leaves these references, so later drags re-add the same view with the same
     * params.
     */
    private var deleteZoneView: View? = null
    private var deleteZoneRoot: View? = null
    private var deleteZoneBg: View? = null
    private var deleteZoneParams: WindowManager.LayoutParams? = null
    /**
     * deleteZoneShown is true from the moment a drag starts showing the zone until hideDeleteZone
     * begins fading it; overDeleteZone holds the last hit-test result so scale, colour and haptics
     * change only on transitions.
     */
    private var deleteZoneShown = false
    private var overDeleteZone = false
    private var colorAnimator: ValueAnimator? = null
    /**
     * Last colour set without animation; 0 means none yet, and setDeleteZoneColor then starts its
     * tween from the idle colour.
     */
    var deleteZoneColor = 0

    /**
     * Bubble scale while dragging, and the alpha it rests at when untouched; touch-down raises
     * alpha to 1 and a delayed animator brings it back to idleAlpha.
     */
    private val dragScale = 1.08f
    @JvmField val idleAlpha = 0.7f

    /**
     * elapsedRealtime of the last accepted toggle, read by the 400 ms debounce in toogleListening.
     */
    var lastEventTime = 0L
    /**
     * Set only after speech recognition has been started from this class; cleared when LISTENING
     * is shown again, by stopListening and by the exit branch of toogleListening.
     */
    var listening = false
    /**
     * Cached quota, the elapsedRealtime it was fetched, whether a fetch is in flight, and a
     * counter that tags each fetch so refreshQuotaText applies only the reply matching the newest
     * tag.
     */
    @JvmField var quotaInfo: ChatQuotaInfo? = null
    @JvmField var quotaCheckedAt = 0L
    @JvmField var quotaRequestPending = false
    @JvmField var quotaRequestCount = 0

    /**
     * Makes the window of the given type the visible one, creating and attaching it on first use.
     * For a stored view it resets the listening state, hides the others and shows the target; for
     * LISTENING it then runs the listening start-up. An unknown type with no stored view inflates
     * nothing and ends after the hide loop.
     */
    fun showOverlay(type: String) {
        // type có thể là "MIC" hoặc "PLAYER" hoặc "LISTENING"
        Log.d("showOverlay", "---showOverlay=$type")

        // 1) Reset trạng thái LISTENING
        if (type == "LISTENING") {
            // Showing LISTENING clears the flag first; it is set again only if the recognizer
            // actually starts further down.
            if (listening) {
                listening = false
            }
        } else {
            // nếu đang showOverlay khác → ẩn listening trước (an toàn)
            overlayViews["LISTENING"]?.visibility = View.GONE
        }

        // 2) Duyệt danh sách overlay đang add
        for ((k, view) in overlayViews) {
            // Worked cases: for type PLAYER the MIC bubble is made visible while LISTENING and any
            // other view go GONE; for type LISTENING the bubble is hidden as well, because the MIC
            // exception only applies when the target is not LISTENING.
            if (k != type) {
                // ngoại lệ: nếu view là MIC mà type != LISTENING → không ẩn MIC
                if (!(type != "LISTENING" && view.tag == "MIC")) {
                    view.visibility = View.GONE
                    Log.d("showOverlay", "---hideOverlay from ShowOverlay $type= $type")
                } else {
                    view.visibility = View.VISIBLE
                }

            }
        }

        // 3) Hiện view mục tiêu
        val target = overlayViews[type]
        if (target != null) {
            Log.d("showOverlay", "---showOverlay Tìm thấy =$type")

            // Nếu đang GONE hoặc INVISIBLE → mở GONE
            if (target.visibility != View.VISIBLE) {
                target.visibility = View.VISIBLE
            }
            // Reaching MIC through this path restores idle alpha and normal scale over 200 ms,
            // undoing any drag scale left on the view.
            if (type == "MIC") {
                target.animate()
                    .alpha(idleAlpha)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(200)
                    .start()
            }
            if (type == "LISTENING") {
                // Re-applies the bottom panel width before refreshing the quota line; the refresh
                // may start a ChatQuotaHelper fetch whose callback writes into this view's
                // txtChatQuota.
                ensureBottomOverlayWindowSize(target)
                refreshQuotaText(quotaView = target)
                // The build label shows the app's last update time from PackageManager, formatted
                // day/month/year in the device locale; if the lookup throws, a fixed fallback
                // string is shown instead.
                val versionName = try {
                    val pkgInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                    SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(pkgInfo.lastUpdateTime))
                } catch (e: Exception) {
                    "27/08/2026 09:36"
                }
                target.findViewById<TextView>(R.id.txtBuildInfo)?.text =
                    "Build: $versionName | v1.46 (46) | 7ea5492"
                // Ngắt lời chào khi vừa mở LISTENING
                overlayService.interruptWelcomePlaybackAtStart()
                overlayService.prepareSpeechAfterOverlayVisible()
                // Missing permission: show and speak the refusal, hide the panel, clear callFrom
                // and stop speech, then return, so startListening is never reached and listening
                // stays false.
                if (!PermissionHelper.hasRequiredPermissions(context)) {
                    Logger.logMessage("OverlayService", "RECORD_AUDIO or media permission missing — skip speech")
                    resultText = target.findViewById(R.id.textResult)
                    resultText?.text = context.getString(R.string.mic_permission_denied)
                    Speech.getInstance(context.applicationContext).speak(
                        context.getString(R.string.mic_permission_denied_speech)
                    )
                    target.visibility = View.GONE
                    overlayService.callFrom = ""
                    overlayService.stopSpeech()
                    return
                }
                waveView = target.findViewById<WaveView>(R.id.waveView)
                // Availability is checked with the speech manager's context; with no recognizer
                // the panel is shut down the same way as for missing permission, with the message
                // spoken.
                val available = SpeechRecognizer.isRecognitionAvailable(overlayService.speechManager.context)
                if (!available) {
                    Log.e("AssistantServiceX", "-----Speech recognition not available")
                    resultText?.text = context.getString(R.string.speech_recognition_unavailable)
                    Speech.getInstance(context.applicationContext).speak(
                        context.getString(R.string.speech_recognition_unavailable_speech),
                        true
                    )
                    overlayService.player?.notifyPlaying(true)

                    target.visibility = View.GONE
                    overlayService.callFrom = ""
                    overlayService.stopSpeech()
                    return
                }
                // Bắt đầu nghe ngay
                resultText = target.findViewById(R.id.textResult)
                resultText?.text = overlayService.getString(R.string.listening_hint)
                overlayService.player?.let {
                    MyPlayer.execute(
                        PlayerAction(
                            it,
                            1
                        )
                    )
                }
                // listening is set only after startListening has been called, so toogleListening's
                // resume test sees this session as running.
                overlayService.speechManager.startListening()
                listening = true
                Log.d("AssistantServiceX", "---LISTENING.....")
            }


        } else {
            // No stored view (first call, after a failed addView, or after the bubble was
            // deleted): inflate the layout for the type; an unknown type yields null and nothing
            // is attached.
            Log.d("showOverlay", "---showOverlay không tìm thấy =$type")

            // --- Chưa có view: inflate mới ---
            val view: View? = when (type) {
                "MIC" -> LayoutInflater.from(context).inflate(R.layout.overlay_layout_mic, null)
                "PLAYER" -> LayoutInflater.from(context).inflate(R.layout.overlay_layout_player, null)
                "LISTENING" -> LayoutInflater.from(context)
                    .inflate(R.layout.overlay_layout_listening, null)

                else -> null // hoặc xử lý type khác nếu cần
            }
            // The tag equals the type, and the hide loop in showOverlay uses tag "MIC" to
            // recognise the bubble.
            view?.tag = type
            if (view != null) {

                val displayMetrics = context.resources.displayMetrics
                // density is truncated to an Int here, so on a 2.75 density screen the margin
                // subtracted from the width below is 10 × 2 × 2 = 40 px.
                val density = displayMetrics.density.toInt() // dùng .toFloat() nếu muốn px chính xác hơn

                // Full-width, wrap-height, non-focusable window: it never takes key focus, and
                // touches outside it pass to whatever is underneath.
                val params = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
                )
                // PLAYER and LISTENING sit at bottom centre; MIC overrides this below with
                // START|TOP so params.x and params.y become plain offsets from the top-left
                // corner.
                params.gravity =
                    if (type == "PLAYER" || type == "LISTENING") Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL else Gravity.CENTER

                if (type == "MIC") {

                    // When a profile image path is set, Glide loads that file into the bubble
                    // image, cropped to a circle.
                    if (GlobalData.profileImagePath != "") {
                        val imageView = view.findViewById<ImageView>(R.id.overlay_image)
                        val dayhocanh: String =
                            GlobalData.profileImagePath
                        val dayhoanh = File(dayhocanh)

                        val requestOptions =
                            RequestOptions()
                                .circleCrop()


                        Glide.with(context)
                            .load(dayhoanh)
                            .apply(requestOptions)
                            .into(imageView)
                    }
                    // đặt gravity START | TOP
                    params.gravity = Gravity.START or Gravity.TOP

                    // The bubble window is fixed at 48 dp square, converted with the system
                    // display density.
                    val sizeInDp = 48
                    val sizeInPx =
                        (sizeInDp * Resources.getSystem().displayMetrics.density).toInt()

                    // đặt kích thước nút bằng 48dp
                    params.height = sizeInPx
                    params.width = sizeInPx
                    // -------------------------- 1. Khôi phục vị trí đã lưu --------------------------
                    val prefs = context.getSharedPreferences("overlay_prefs_$type", Context.MODE_PRIVATE)

                    // -------------------------- 2. Vị trí mặc định: góc trái dưới --------------------------
                    val (savedX, savedY) =
                        if (type == "MIC" && !prefs.contains("overlay_x")) {
                            // With no saved position the bubble starts at the bottom-left corner:
                            // x = 16 dp, y = screen height − 48 dp − 16 dp; at density 2 on a 1600
                            // px tall screen that is x = 32, y = 1600 − 96 − 32 = 1472.
                            val displayMetrics = context.resources.displayMetrics
                            val sizePx = (48 * displayMetrics.density).toInt()
                            val margin = (16 * displayMetrics.density).toInt()
                            val defaultX = margin
                            val defaultY = displayMetrics.heightPixels - sizePx - margin
                            Pair(defaultX, defaultY)
                        } else {
                            // Saved coordinates come from the last completed drag; the fallback of
                            // 100 applies only to a key that is absent.
                            val x = prefs.getInt("overlay_x", 100)
                            val y = prefs.getInt("overlay_y", 100)
                            Pair(x, y)
                        }
                    params.x = savedX
                    params.y = savedY

                    Log.d("showOverlay", "---showOverlay savedX=$savedX, savedY=$savedY")
                    // The touch listener consumes down, move, up and cancel, so the click listener
                    // set next fires only through its performClick call on a tap.
                    attachMicDragListener(view, params, type)
                    // Idle alpha tĩnh
                    view.alpha = idleAlpha
                    // A tap on the bubble opens the LISTENING panel, and showing LISTENING hides
                    // the bubble.
                    view.setOnClickListener { v: View ->
                        Logger.logMessage("OnClickListener", "btnMailCancel")
                        showOverlay("LISTENING")

                    }
                }
                // Non-MIC windows take the screen width less 10 dp per side (in whole-density
                // pixels) and start at x = 0.
                if (type != "MIC") {
                    params.width =
                        context.resources.displayMetrics.widthPixels - (10 * density * 2)
                    params.x = 0
                }
                // New LISTENING panel: a tap on the panel toggles listening, the help, settings
                // and top-up buttons route through listenClickListener, and the cached quota is
                // bound at once before a refresh is tried. The start-up below matches the
                // stored-view path, but it does not return early, so a refused panel is still
                // attached, as GONE.
                if (type == "LISTENING") {
                    view.isClickable = true
                    view.setOnClickListener { listenClickListener("LISTENING") }
                    view.findViewById<ImageView>(R.id.btnHelp).setOnClickListener { listenClickListener("HELP") }
                    view.findViewById<ImageView>(R.id.btnSettings).setOnClickListener { listenClickListener("SETTINGS") }
                    view.findViewById<Button>(R.id.btnTopUpChat).setOnClickListener { listenClickListener("TOP_UP_CHAT") }
                    bindQuotaText(view.findViewById(R.id.txtChatQuota), quotaInfo)
                    refreshQuotaText(quotaView = view)
                    val versionName = try {
                        val pkgInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                        SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
                            .format(Date(pkgInfo.lastUpdateTime))
                    } catch (e: Exception) {
                        "27/08/2026 09:36"
                    }
                    view.findViewById<TextView>(R.id.txtBuildInfo)?.text =
                        "Build: $versionName | v1.46 (46) | 7ea5492"
                    // Ngắt lời chào khi vừa mở LISTENING
                    overlayService.interruptWelcomePlaybackAtStart()
                    overlayService.prepareSpeechAfterOverlayVisible()
                    if (!PermissionHelper.hasRequiredPermissions(context)) {
                        Logger.logMessage("OverlayService", "RECORD_AUDIO or media permission missing — skip speech")
                        resultText = view.findViewById(R.id.textResult)
                        resultText?.text = context.getString(R.string.mic_permission_denied)
                        Speech.getInstance(context.applicationContext).speak(
                            context.getString(R.string.mic_permission_denied_speech)
                        )
                        view.visibility = View.GONE
                        overlayService.callFrom = ""
                        overlayService.stopSpeech()
                    } else {
                        waveView = view.findViewById<WaveView>(R.id.waveView)
                        val available = SpeechRecognizer.isRecognitionAvailable(overlayService.speechManager.context)
                        if (!available) {
                            Log.e("AssistantServiceX", "-----Speech recognition not available")
                            resultText?.text = context.getString(R.string.speech_recognition_unavailable)
                            Speech.getInstance(context.applicationContext).speak(
                                context.getString(R.string.speech_recognition_unavailable_speech),
                                true
                            )
                            overlayService.player?.notifyPlaying(true)

                            view.visibility = View.GONE
                            overlayService.callFrom = ""
                            overlayService.stopSpeech()
                        } else {
                            // Bắt đầu nghe ngay
                            resultText = view.findViewById(R.id.textResult)
                            resultText?.text = overlayService.getString(R.string.listening_hint)
                            overlayService.player?.let {
                                MyPlayer.execute(
                                    PlayerAction(
                                        it,
                                        1
                                    )
                                )
                            }
                            overlayService.speechManager.startListening()
                            listening = true
                            Log.d("AssistantServiceX", "---LISTENING.....")
                        }
                    }
                }

                // Stored before addView; the catch block removes it again, so a failed type is
                // inflated afresh on its next showOverlay call.
                overlayViews[type] = view
                try {
                    windowManager.addView(view, params)
                    Logger.logMessage("BootTiming", "overlay addView OK type=$type")
                } catch (e: Exception) {
                    Logger.logMessage(
                        "BootTiming",
                        "overlay addView FAILED type=$type: ${e.message}"
                    )
                    overlayViews.remove(type)
                    if (type == "MIC") {
                        // Only MIC schedules another showOverlay("MIC"), posted on the main looper
                        // after 1500 ms (the failed view is never attached). Other types stop here.
                        Handler(Looper.getMainLooper()).postDelayed({ showOverlay("MIC") }, 1500L)
                    }
                    return
                }
                Log.d("showOverlay", "---Playing $type visibility= ${view.visibility}")
            }
        }
    }

    /**
     * Moves the bubble's window with the finger. Touch-down records the window position and the
     * raw finger point, and a move becomes a drag once either axis passes 14 dp (28 px at density
     * 2), which shows the delete zone and enlarges the bubble. Release over the zone deletes the
     * bubble; any other release saves the new position or, for a tap, performs a click, then fades
     * to idle alpha after 3 s.
     */
    private fun attachMicDragListener(
        targetView: View,
        layoutParams: WindowManager.LayoutParams,
        type: String,
    ) {
        targetView.setOnTouchListener(object : View.OnTouchListener {
            // Per-gesture state held in the listener object and reset on each ACTION_DOWN.
            private var startX = 0
            private var startY = 0
            private var touchDownX = 0f
            private var touchDownY = 0f
            private var dragging = false
            private var velocityTracker: android.view.VelocityTracker? = null
            private var idleFade: ObjectAnimator? = null

            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        // Stops pending scale and fade animations so the bubble is fully opaque
                        // while touched; returning true from DOWN is what lets this listener
                        // receive the move and up events that follow.
                        targetView.animate().cancel()
                        idleFade?.cancel()
                        targetView.alpha = 1f
                        startX = layoutParams.x
                        startY = layoutParams.y
                        touchDownX = event.rawX
                        touchDownY = event.rawY
                        dragging = false
                        velocityTracker =
                            android.view.VelocityTracker.obtain().also {
                                it.addMovement(
                                    event
                                )
                            }
                        return true
                    }

                    MotionEvent.ACTION_MOVE -> {
                        velocityTracker?.addMovement(event)
                        // Offsets use raw screen coordinates, so they stay correct while the
                        // window itself moves under the finger.
                        val dx = (event.rawX - touchDownX).toInt()
                        val dy = (event.rawY - touchDownY).toInt()
                        if (!dragging) {
                            if (kotlin.math.abs(dx) > (14 * density).toInt() ||
                                kotlin.math.abs(dy) > (14 * density).toInt()
                            ) {
                                dragging = true

                                // ---- HIỆN & PHÓNG TO RỔ RÁC (mượt, không nhấp nháy) ----
                                var zone = deleteZoneView
                                // The zone window is built once and reused on later drags, with
                                // its own params kept in deleteZoneParams.
                                if (zone == null) {
                                    zone = LayoutInflater.from(context)
                                        .inflate(R.layout.delete_icon_layout, null)
                                    deleteZoneView = zone
                                    // Tham chiếu item con để scale/đổi màu bên trong
                                    deleteZoneRoot = zone.findViewById(R.id.deleteZoneRoot)
                                    deleteZoneBg = zone.findViewById(R.id.deleteZoneBg)

                                    val zoneSize = (104 * density).toInt()
                                    val params = WindowManager.LayoutParams(
                                        zoneSize, zoneSize,
                                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                        PixelFormat.TRANSLUCENT
                                    ).apply {
                                        gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                                        // Offset from the bottom edge for the 104 dp zone frame;
                                        // at density 2 it is 144 / 3 − (208 − 144) / 2 = 48 − 32 =
                                        // 16 px.
                                        y = (72 * density).toInt() / 3 -
                                                ((104 * density).toInt() - (72 * density).toInt()) / 2
                                    }
                                    deleteZoneParams = params
                                }

                                zone?.let { deleteView ->
                                    deleteZoneParams?.let { deleteParams ->
                                        if (!deleteZoneShown) {
                                            deleteZoneShown = true
                                            overDeleteZone = false

                                            // Dọn animator cũ (nếu có)
                                            deleteView.animate().cancel()
                                            deleteZoneRoot?.animate()?.cancel()
                                            colorAnimator?.cancel()

                                            // Màu nền bắt đầu = idle
                                            setDeleteZoneColor(
                                                ContextCompat.getColor(context, R.color.delete_zone_bg_idle),
                                                animate = false
                                            )

                                            // Chuẩn bị trạng thái ban đầu (ẩn + thu nhỏ) TRƯỚC khi add window
                                            deleteView.alpha = 0f
                                            deleteZoneRoot?.scaleX = 0.55f
                                            deleteZoneRoot?.scaleY = 0.55f

                                            // Chỉ addView đúng 1 lần; nếu đã có parent thì bỏ qua (tránh gọi lặp)
                                            if (deleteView.parent == null) {
                                                try {
                                                    windowManager.addView(deleteView, deleteParams)
                                                } catch (_: Exception) {
                                                    // Nếu add lỗi -> hoàn tác để lần sau thử lại
                                                    deleteZoneShown = false
                                                    // Leaving the let skips the entrance animation;
                                                    // dragging is already true, so this gesture does not
                                                    // try again, and the next drag does.
                                                    return@let
                                                }
                                            }

                                            // Fade-in + overshoot scale-in cho cảm giác “pop”
                                            deleteView.animate()
                                                .alpha(1f)
                                                .setDuration(200)
                                                .start()

                                            deleteZoneRoot?.animate()
                                                ?.scaleX(1f)?.scaleY(1f)
                                                ?.setDuration(260)
                                                ?.setInterpolator(OvershootInterpolator(2f))
                                                ?.start()
                                        }
                                    }
                                }
                                // Phóng nhẹ cho cảm giác đang kéo
                                targetView.animate().scaleX(dragScale).scaleY(dragScale)
                                    .setDuration(160)
                                    .setInterpolator(OvershootInterpolator(1.4f))
                                    .start()
                            }
                        }
                        if (dragging) {
                            // The window follows the finger: position at touch-down plus raw
                            // delta; for example a start of (32, 1472) and a delta of (40, −200)
                            // gives (72, 1272).
                            layoutParams.x = startX + dx
                            layoutParams.y = startY + dy
                            windowManager.updateViewLayout(targetView, layoutParams)

                            // ------- Hit-test với rổ rác -------
                            val overTrash = if (deleteZoneShown) {
                                // The zone rectangle is rebuilt from the same numbers that place
                                // the zone window: centre x at half the screen width, centre y at
                                // screen height minus the bottom offset minus half the 104 dp
                                // frame, a 72 dp square widened by 24 dp on every side. At density
                                // 2 the centre y is screenH − 16 − 104 = screenH − 120 and the
                                // square is 144 + 2 × 48 = 240 px wide.
                                val metrics = Resources.getSystem().displayMetrics
                                val screenW = metrics.widthPixels
                                val screenH = metrics.heightPixels
                                val deleteSize = (72 * density).toInt()
                                val deleteLeft = screenW / 2
                                val deleteTop =
                                    screenH - ((72 * density).toInt() / 3 -
                                            ((104 * density).toInt() - (72 * density).toInt()) / 2) -
                                            (104 * density).toInt() / 2
                                val zoneRect = Rect(
                                    deleteLeft - deleteSize / 2,
                                    deleteTop - deleteSize / 2,
                                    deleteLeft - deleteSize / 2 + deleteSize,
                                    deleteTop - deleteSize / 2 + deleteSize
                                ).apply { inset(-(24 * density).toInt(), -(24 * density).toInt()) }

                                // The bubble rectangle uses the window's own x/y as its top-left,
                                // which matches the START|TOP gravity of MIC windows; a
                                // non-positive width or height falls back to 48 dp.
                                val w = if (layoutParams.width > 0) layoutParams.width else (48 * density).toInt()
                                val h = if (layoutParams.height > 0) layoutParams.height else (48 * density).toInt()
                                val bubbleRect = Rect(layoutParams.x, layoutParams.y, layoutParams.x + w, layoutParams.y + h)

                                Rect.intersects(bubbleRect, zoneRect)
                            } else false

                            // Khi trạng thái over/nearby thay đổi -> pop nhẹ + đổi màu
                            if (overTrash != overDeleteZone) {
                                // Only transitions act: entering grows the zone to 116% with a
                                // tween to the active colour and a tick haptic; leaving shrinks it
                                // back to 100% and tweens to the idle colour.
                                overDeleteZone = overTrash
                                deleteZoneRoot?.let { zoneRoot ->
                                    zoneRoot.animate().cancel()
                                    zoneRoot.animate()
                                        .scaleX(if (overTrash) 1.16f else 1f)
                                        .scaleY(if (overTrash) 1.16f else 1f)
                                        .setDuration(160)
                                        .setInterpolator(if (overTrash) OvershootInterpolator(1.2f) else DecelerateInterpolator(1.5f))
                                        .start()
                                    val colorRes = if (overTrash) R.color.delete_zone_bg_active else R.color.delete_zone_bg_idle
                                    setDeleteZoneColor(ContextCompat.getColor(context, colorRes), animate = true)
                                    if (overTrash) deleteZoneView?.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                                }
                            }
                        }
                        return true
                    }

                    MotionEvent.ACTION_UP -> {
                        velocityTracker?.addMovement(event)

                        // Deleting needs both an active drag and a last hit-test over the zone;
                        // deleteView removes the window once its shrink animation ends.
                        if (dragging && overDeleteZone) {
                            // Thả vào rổ → animate thu nhỏ/mờ dần rồi xoá nút
                            deleteView(targetView, startX, startY)
                        }
                        else {
                        // Thả bình thường → thu về kích thước gốc
                        animateScaleBack(targetView)

                        // Only a real drag is saved, under overlay_prefs_<type>, the same file
                        // showOverlay reads the start position from.
                        if (dragging) {
                            // Lưu vị trí mới
                            val x = layoutParams.x
                            val y = layoutParams.y
                            context.getSharedPreferences("overlay_prefs_$type", Context.MODE_PRIVATE)
                                .edit()
                                .putInt("overlay_x", x)
                                .putInt("overlay_y", y)
                                .apply()
                        }
                        else {
                            // Không kéo → xử lý như click
                            val movedX = kotlin.math.abs(event.rawX - touchDownX).toInt()
                            // The tap test repeats the 14 dp slop with strict less-than, so a
                            // movement of exactly 28 px on one axis at density 2 neither starts a
                            // drag nor clicks.
                            val movedY = kotlin.math.abs(event.rawY - touchDownY).toInt()
                            val slop = (14 * density).toInt()
                            if (movedX < slop && movedY < slop) {
                                v.performClick()
                            }
                        }
                        // Sau 3s mờ dần về idle alpha
                        idleFade = ObjectAnimator.ofFloat(targetView, "alpha", 1f, idleAlpha).apply {
                            // Kept in idleFade so the next touch-down can cancel it before it
                            // starts or while it runs.
                            setDuration(600L)
                            setStartDelay(3000L)
                        }.also { it.start() }
                        }
                        // Fade out icon xóa
                        hideDeleteZone()
                        // This cleanup runs on every release, including after deleteView; the
                        // hideDeleteZone call just before it does nothing when the zone was never
                        // shown.
                        velocityTracker?.recycle()
                        velocityTracker = null
                        dragging = false
                        return true
                    }

                    // Cancel restores scale and hides the zone but saves nothing and does not
                    // click, and no idle fade is scheduled, so alpha stays at 1.
                    MotionEvent.ACTION_CANCEL -> {
                        animateScaleBack(targetView)
                        hideDeleteZone()
                        velocityTracker?.recycle()
                        velocityTracker = null
                        dragging = false
                        return true
                    }
                }
                // Other actions, such as extra pointers, are left unconsumed.
                return false
            }
        })
    }

    /**
     * Resizes an attached bottom panel to screen width minus 10 dp per side with wrap height,
     * returning early when the view has no WindowManager params or already has that size. For
     * example, 1080 px wide at density 3 gives 1080 − 60 = 1020 px. A failing updateViewLayout is
     * logged, not rethrown.
     */
    private fun ensureBottomOverlayWindowSize(view: View) {
        val params = view.layoutParams as? WindowManager.LayoutParams ?: return
        val margin = (10 * density).toInt()
        val fixedWidth = context.resources.displayMetrics.widthPixels - margin * 2
        if (params.width == fixedWidth && params.height == WindowManager.LayoutParams.WRAP_CONTENT) return
        params.width = fixedWidth
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        params.x = 0
        try {
            windowManager.updateViewLayout(view, params)
        } catch (e: Exception) {
            Log.w("SpeechOverlayController", "ensureBottomOverlayWindowSize failed", e)
        }
    }

    /**
     * Read from the context on every access as a float, so it follows configuration changes,
     * unlike the truncated local in showOverlay.
     */
    private val density: Float
        get() = context.resources.displayMetrics.density

    /**
     * Picks the quota line: no info gives the login hint, a negative balance the premium text,
     * premium or purchased users the premium text with balance, everyone else the free text with
     * balance; for example, balance 5 with neither flag gives the free text with 5. Identical text
     * is not set again.
     */
    fun bindQuotaText(textView: TextView?, info: ChatQuotaInfo?) {
        textView ?: return
        val text = when {
            info == null -> context.getString(R.string.chat_quota_login_hint)
            info.balance < 0 -> context.getString(R.string.chat_quota_premium)
            info.isPremium || info.hasPurchased ->
                context.getString(R.string.chat_quota_premium_with_balance, info.balance)
            else -> context.getString(R.string.chat_quota_free, info.balance)
        }
        if (textView.text?.toString() != text) {
            textView.text = text
        }
    }

    /**
     * Shows the cached quota at once, then fetches unless a fetch is pending or, without
     * forceFresh, a non-null cache is under 60 s old. Example: checked at 10 000 ms, now 50 000 ms
     * means 40 s, so no fetch; at 75 000 ms it is 65 s, so it fetches. Without a view argument it
     * uses the stored LISTENING panel and returns if there is none or it lacks txtChatQuota.
     */
    fun refreshQuotaText(quotaView: View? = null, forceFresh: Boolean = false) {
        val view = quotaView ?: overlayViews["LISTENING"] ?: return
        val textView = view.findViewById<TextView>(R.id.txtChatQuota) ?: return
        quotaInfo?.let { bindQuotaText(textView, it) }
        val now = SystemClock.elapsedRealtime()
        if (!forceFresh && quotaInfo != null && now - quotaCheckedAt < 60_000L) return
        if (quotaRequestPending) return
        quotaRequestPending = true
        // The callback compares this token with the current counter; a reply whose token is no
        // longer the latest is dropped without touching quotaInfo or the pending flag.
        val token = ++quotaRequestCount
        ChatQuotaHelper.fetchQuota(context, forceFresh) { info ->
            if (token != quotaRequestCount) return@fetchQuota
            quotaRequestPending = false
            quotaInfo = info
            // The reply replaces the cache even when null; since the 60 s check needs non-null
            // info, a null reply makes the next refresh fetch again.
            quotaCheckedAt = SystemClock.elapsedRealtime()
            bindQuotaText(textView, info)
        }
    }

    /**
     * Routes LISTENING panel clicks: help, settings and top-up build an OverlayClickListener with
     * codes 2, 3 and 4 on the LISTENING view, and any other value toggles listening.
     */
    private fun listenClickListener(type: String) {
        if (type=="HELP"){
            Logger.logMessage("OnClickListener", "btnHelp")
            // getValue throws when LISTENING is absent; these buttons live only on the LISTENING
            // panel, which is stored in the map before its window is attached.
            OverlayClickListener(this, 2).onClick(overlayViews.getValue("LISTENING"))
        }
        else if (type=="SETTINGS"){
            Logger.logMessage("OnClickListener", "btnSettings")
            OverlayClickListener(this, 3).onClick(overlayViews.getValue("LISTENING"))
        }
        else if (type=="TOP_UP_CHAT"){
            Logger.logMessage("OnClickListener", "minimumTopUpPackage")
            OverlayClickListener(this, 4).onClick(overlayViews.getValue("LISTENING"))
        }
        else{
            Logger.logMessage("OnClickListener", "toogleListening")
            toogleListening()
        }
    }
    /**
     * Sends an in-app broadcast asking the app to open a page, passing the page, the previous page
     * and a specific page as extras.
     */
    private fun openMainActivity(page: String,previousPage: String,specificPage: String) {
        fun buildOpenMainActivityReceiverComponent(context: Context): android.content.ComponentName {
            return android.content.ComponentName(
                context.packageName,
                "vn.ixlavel.myassistant.ui.splash.MainActivity"
            )
        }

        fun buildOpenMainActivityReceiverIntent(
            context: Context,
            page: String,
            previousPage: String,
            specificPage: String,
        ): android.content.Intent {
            // Explicit intent: the action, a component naming MainActivity's class in this
            // package, and setPackage all restrict delivery to this app, with the three strings as
            // extras.
            return android.content.Intent(OPEN_MAIN_ACTIVITY_RECEIVER).apply {
                component = buildOpenMainActivityReceiverComponent(context)
                setPackage(context.packageName)
                addCategory(android.content.Intent.CATEGORY_DEFAULT)
                putExtra("page", page)
                putExtra("previousPage", previousPage)
                putExtra("specificPage", specificPage)
            }
        }
        val intent = buildOpenMainActivityReceiverIntent(context, page, previousPage, specificPage).apply {
            Logger.logMessage("ReceiverController", "openMainActivity: $page,$previousPage,$specificPage")

        }
        context.sendBroadcast(intent)
    }
    /**
     * Detaches the zone window if it is attached and clears both flags, swallowing removal errors;
     * the inflated zone and its params stay in their fields for the next drag. hideDeleteZone
     * calls this at the end of its fade.
     */
    fun removeDeleteZone() {
        colorAnimator?.cancel()
        deleteZoneView?.animate()?.cancel()
        try {
            deleteZoneView?.let { zone ->
                if (zone.parent != null) windowManager.removeView(zone)
            }
        } catch (_: Exception) { }
        deleteZoneShown = false
        overDeleteZone = false
    }

    /**
     * Clears the flag and hides the panel, then shows MIC, which re-inflates and re-attaches the
     * bubble if it had been deleted.
     */
    fun stopListening() {
        listening = false
        overlayViews["LISTENING"]?.visibility = View.GONE
        showOverlay("MIC")
    }
    /**
     * Tap handler for the LISTENING panel: starts listening when the panel is hidden or idle,
     * otherwise stops speech and hides it.
     */
    private fun toogleListening() {
        val now = android.os.SystemClock.elapsedRealtime()
        // Debounce example: accepted taps at 1000 ms and 1300 ms are 300 ms apart, so the second
        // is ignored; lastEventTime only moves on accepted taps.
        if (now - lastEventTime < 400) return // debounce 400ms
        lastEventTime = now

        val v = overlayViews["LISTENING"] ?: return
        val anchor = overlayViews["MIC"] ?: v   // vị trí mic để căn overlay về đúng chỗ

        // Only a visible panel with listening true counts as a stop request; every other
        // combination resumes.
        val shouldResume = (v.visibility != View.VISIBLE) || !listening
        if (shouldResume) {
            // ENTER: preWarm → startListening → position → show
            if (context is Speech.SpeechStatusListener && Speech.getInstance(context.applicationContext).isSpeaking) {
                overlayService.player?.stop()
                Speech.getInstance(context.applicationContext).stop()
            }
            overlayService.prepareSpeechAfterOverlayVisible()
            // callFrom is set to "listen" before the permission and availability checks.
            overlayService.callFrom = "listen"
            overlayService.stopSpeech()            // nếu cần giải phóng session cũ
            if (!PermissionHelper.hasRequiredPermissions(context)) {
                Logger.logMessage("OverlayService", "RECORD_AUDIO or media permission missing")
                resultText?.text = context.getString(R.string.mic_permission_denied)
                Speech.getInstance(context.applicationContext).speak(
                    context.getString(R.string.mic_permission_denied_speech)
                )
                v.visibility = View.GONE
                return
            }
            resultText = v.findViewById(R.id.textResult)
            waveView = v.findViewById(R.id.waveView)

            // chuẩn bị → start nghe → rồi mới show để waveView giật liên tục
            val available = SpeechRecognizer.isRecognitionAvailable(overlayService.speechManager.context)
            if (!available) {
                resultText?.text = context.getString(R.string.speech_recognition_unavailable)
                Speech.getInstance(context.applicationContext).speak(
                    context.getString(R.string.speech_recognition_unavailable_speech)
                )
                v.visibility = View.GONE
                return
            }
            // This path starts through serviceStartListening and makes the panel visible only
            // after that call; unlike showOverlay it neither resizes the panel nor refreshes the
            // quota line.
            overlayService.speechManager.serviceStartListening()
            v.visibility = View.VISIBLE
            listening = true
        } else {
            // EXIT: stop → stopSpeech → hide
            overlayService.stopSpeech(false)
            // Exit calls stopSpeech(false), clears callFrom and hides only the panel; the bubble's
            // visibility is left unchanged.
            overlayService.callFrom = ""
            if (v.visibility != View.GONE) v.visibility = View.GONE
            listening = false
        }
    }

    /**
     * Sets the zone background colour either at once (recording it in deleteZoneColor) or with a
     * 160 ms ARGB tween; returns when the zone has no background view or its background is not a
     * GradientDrawable.
     */
    fun setDeleteZoneColor(target: Int, animate: Boolean) {
        val bg = deleteZoneBg ?: return
        // mutate() gives this view its own drawable state, so recolouring does not change other
        // drawables loaded from the same resource.
        val grad = (bg.background?.mutate() as? GradientDrawable) ?: return

        if (!animate) {
            grad.setColor(target)
            deleteZoneColor = target
            return
        }

        // The tween starts from the last colour set without animation, or from the idle colour
        // while that is still 0.
        val from = if (deleteZoneColor != 0) deleteZoneColor
        else ContextCompat.getColor(context, R.color.delete_zone_bg_idle)

        // Cancelling the previous tween first stops two animators from writing into the same
        // drawable at once.
        colorAnimator?.cancel()
        colorAnimator = ValueAnimator.ofObject(ArgbEvaluator(), from, target).apply {
            duration = 160
            addUpdateListener { anim ->
                grad.setColor(anim.animatedValue as Int)
            }
            start()
        }
    }
    /**
     * Returns a view to full scale over 180 ms; alpha is not changed.
     */
    fun animateScaleBack(targetView: View) {
        targetView.animate()
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(180)
            .setInterpolator(DecelerateInterpolator(1.5f))
            .start()
    }
    /**
     * Fades and shrinks the zone, then detaches it; returns when the zone was never inflated or is
     * not currently shown.
     */
    fun hideDeleteZone() {
        val v = deleteZoneView ?: return
        if (!deleteZoneShown) return
        // Flags are cleared before animating, so a second call during the 160 ms fade returns at
        // the guard, and a new drag can show the zone again.
        deleteZoneShown = false
        overDeleteZone = false

        // Dừng tween màu (nếu đang chạy)
        colorAnimator?.cancel()

        // Dọn animator cũ để tránh chồng lệnh
        v.animate()?.cancel()
        deleteZoneRoot?.animate()?.cancel()

        // Thu nhỏ nhẹ + fade out mượt
        deleteZoneRoot?.animate()
            ?.scaleX(0.6f)?.scaleY(0.6f)
            ?.setDuration(160)
            ?.setInterpolator(DecelerateInterpolator(1.5f))
            ?.start()

        // removeDeleteZone runs only after the 160 ms fade, which is when the window is detached.
        v.animate()
            .alpha(0f)
            .setDuration(160)
            .setInterpolator(DecelerateInterpolator(1.5f))
            .withEndAction {
                removeDeleteZone()
            }
            .start()
    }
    /**
     * Gives a long-press haptic, then shrinks the bubble to 25% while fading it out over 240 ms.
     * At the end it removes the window, drops MIC from overlayViews and clears every key in
     * overlay_prefs_MIC, so the next showOverlay("MIC") inflates a new bubble at the default
     * bottom-left spot. Errors in that cleanup are swallowed.
     */
    fun deleteView(targetView: View, startX: Int, startY: Int) {
        targetView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)

        targetView.animate().cancel()
        targetView.animate()
            .alpha(0f)
            .scaleX(0.25f)
            .scaleY(0.25f)
            .setDuration(240)
            .setInterpolator(DecelerateInterpolator(1.8f))
            .withEndAction {
                try {
                    windowManager.removeView(targetView)
                    overlayViews.remove("MIC")
                    val prefs =
                        context.getSharedPreferences("overlay_prefs_MIC", Context.MODE_PRIVATE)
                    prefs.edit()
                        .remove("overlay_x_$startX")
                        .remove("overlay_y_$startY")
                        .clear()
                        .apply()
                } catch (_: Exception) {
                }
            }
            .start()
    }
}
