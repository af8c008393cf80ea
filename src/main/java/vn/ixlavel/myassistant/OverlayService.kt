/*
 * Runs as a foreground service that turns each start intent into player calls and overlay changes,
 * and turns each spoken sentence into either an answer to a pending question or a new command.
 * onStartCommand promotes the service, posts the one-time heavy init through startOnce, then
 * dispatches on the action and extras. Recognized and simulated text meet in processSpokenText,
 * where the flags isPhoneCallPending, isSpotifyChoicePending and isAiConversation decide who takes
 * it. clearPhoneCall, clearSpotifyChoice and endAiSession reset those flags and remove their
 * timers. Every timer is a Runnable on delayHandler, kept in a field so it can be removed, and
 * onDestroy drops all posted work at once.
 */
package vn.ixlavel.myassistant

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.View
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import vn.ixlavel.myassistant.music.spotify.SpotifyMusicCoordinator
import vn.ixlavel.myassistant.music.spotify.SpotifySearchItem
import vn.ixlavel.myassistant.overlay.CommandFeedbackOverlayController
import vn.ixlavel.myassistant.overlay.OverlayNotificationHelper
import vn.ixlavel.myassistant.overlay.SpeechOverlayController
import vn.ixlavel.myassistant.overlay.YoutubeOverlayController
import vn.ixlavel.myassistant.phone.PhoneCallHandler
import vn.ixlavel.myassistant.phone.PhoneCallPrepareResult
import vn.ixlavel.myassistant.phone.ResolvedCallTarget
import vn.ixlavel.myassistant.voiceai.StopConversationIntent

/**
 * Foreground service behind the floating mic: it owns the overlay windows, speech in and out,
 * the player hand-off and the voice command flow. Every PLAYER_* and overlay intent comes here.
 */
class OverlayService : Service(), YoutubeOverlayController.Host, Speech.SpeechStatusListener {

    /**
     * Main-looper handler that carries every posted task and timeout of the service; work posted
     * from another thread still runs on the main thread, and onDestroy removes all of it with one
     * call.
     */
    @JvmField val delayHandler = Handler(Looper.getMainLooper())
    /**
     * Main-dispatcher scope required by an implemented interface; the SupervisorJob keeps one
     * failed child from cancelling the others, and onDestroy cancels the whole scope.
     */
    override val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * The getter is renamed on the JVM because the explicit getWindowManager() below would
     * otherwise clash with the property's generated getter.
     */
    @get:JvmName("windowManagerValue")
    lateinit var windowManager: WindowManager
    /**
     * Created in onCreate, before any start command, because onStartCommand shows overlays through
     * it and its overlayViews map is what hideOverlay and onDestroy walk.
     */
    internal lateinit var speechController: SpeechOverlayController
    /**
     * Renamed for the same JVM clash as windowManager, here with getSpeechManager().
     */
    @get:JvmName("speechManagerValue")
    lateinit var speechManager: SpeechRecognizerManager
    lateinit var feedbackController: CommandFeedbackOverlayController
    var youtubeController: YoutubeOverlayController? = null
    /**
     * Not set in onCreate, so it is only read behind isPlayerReady or an isInitialized check, as
     * dispatchCommand and onLocaleChanged do.
     */
    lateinit var processor: CommandProcessor
    /**
     * startPhoneCall returns at once while this is null.
     */
    var phoneCallHandler: PhoneCallHandler? = null
    val paymentManager = PaymentManager()

    /**
     * Renamed so it does not clash with getPlayer(), which creates the player; this field stays
     * null until something assigns it.
     */
    @get:JvmName("playerOrNull")
    var player: MyPlayer? = null
    /**
     * Reads the field without creating a player.
     */
    val currentPlayer: MyPlayer?
        get() = player

    /** Set by the heavy init once every component above exists. */
    var isPlayerReady = false
    /**
     * Atomic so the compare-and-set in startOnce lets exactly one caller post the init, even if
     * two starts race.
     */
    val startScheduled = AtomicBoolean(false)
    /**
     * Keeps the welcome step to the first qualifying MIC start of this service instance.
     */
    private var welcomeScheduled = false

    /**
     * Taken from the CALL_FROM extra only when present, so a start without it keeps the previous
     * value; stopSpeechOverlay resets it.
     */
    var callFrom = ""
    /**
     * Turns of the AI conversation; sendAiPrompt passes a copy, so later additions do not change a
     * request already sent, and endAiSession empties it.
     */
    val chatHistory: MutableList<Pair<String, String>> = ArrayList()
    /** Runs when a spoken AI reply ends: keep the conversation going. */
    val runnableOverlayDone: () -> Unit = { OverlayServiceAction(this, 9).invoke() }

    /**
     * Reset together with isAiConversation in endAiSession.
     */
    var isFarewellPending = false
    /**
     * Set by sendAiPrompt; while true, spoken text is either a stop request or the next prompt.
     */
    var isAiConversation = false
    /**
     * Removed and nulled only through cancelPendingCommandTimeout.
     */
    var pendingCommandTimeout: OverlayTimeoutTask? = null
    private var aiTimeout: OverlayTimeoutTask? = null
    /**
     * The only handle to the 22 s listening task, so cancelWatchdog can remove it before a new one
     * is posted.
     */
    private var listenWatchdog: OverlayTimeoutTask? = null

    /**
     * Set by simulateVoiceCommand before processing; clearSimulatedIfIdle leaves it set while any
     * question is still open.
     */
    var isSimulatedInput = false
    /**
     * Makes the first result or error of a listening session the only one handled;
     * onListeningStarted resets it.
     */
    var isSpeechResultHandled = false
    var retryListenPending = false

    /**
     * pendingSpotifyChoice holds the items and the prompt; both timers below are removed by
     * clearSpotifyChoice.
     */
    var isSpotifyChoicePending = false
    var pendingSpotifyChoice: SpotifyMusicCoordinator.PendingChoice? = null
    var pendingChoiceCleanup: OverlayTimeoutTask? = null
    @JvmField
    var pendingChoiceTimeout: OverlayTimeoutTask? = null

    /**
     * Set by startPhoneCall for both a single target and a list; clearPhoneCall resets it with its
     * two timers.
     */
    var isPhoneCallPending = false
    var pendingConfirmCleanup: OverlayTimeoutTask? = null
    @JvmField
    var pendingConfirmTimeout: OverlayTimeoutTask? = null

    /** Quota changes and finished payments refresh the chat quota label. */
    val paymentReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Every broadcast refreshes the quota label, but only the payment-success action can show
        // a message, and only when it carries one.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == ACTION_PAYMENT_SUCCESS) {
                intent.getStringExtra("extra_payment_message")?.let { showFeedbackText(it) }
            }
            speechController.refreshQuotaText(forceFresh = true)
        }
    }

    /**
     * Plain getters for callers that cannot use the renamed property getters.
     */
    fun getWindowManager(): WindowManager = windowManager
    fun getSpeechManager(): SpeechRecognizerManager = speechManager
    fun getAppContext(): Context = applicationContext
    /**
     * Fetches the shared MyPlayer on first use and caches it in the field, so later calls reuse
     * the same instance.
     */
    fun getPlayer(): MyPlayer = player ?: MyPlayer.getInstance(applicationContext).also { player = it }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Logger goes first so later steps can log, and the service is promoted before the controllers
     * are built, so the foreground notification is up as early as possible.
     */
    override fun onCreate() {
        super.onCreate()
        Logger.initialize(applicationContext)
        goForeground()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        speechController = SpeechOverlayController(this, windowManager, this)
        speechManager = SpeechRecognizerManager(this)
        feedbackController = CommandFeedbackOverlayController(this, windowManager)
        // Only obtains the shared speech instance here, so it exists before the first speakThen.
        Speech.getInstance(applicationContext)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start may come from startForegroundService, so each one promotes the service.
        goForeground()
        // The same start time goes to the init task and to the welcome runnable.
        val startTime = System.currentTimeMillis()
        startOnce(startTime)
        // A sticky service restarted by the system receives a null intent; it then only shows the
        // MIC bubble.
        if (intent == null) {
            speechController.showOverlay("MIC")
            return START_STICKY
        }
        intent.getStringExtra("CALL_FROM")?.let { callFrom = it }
        when (intent.action) {
            "PLAYER_PAUSE" -> getPlayer().pause()
            "PLAYER_RESUME" -> getPlayer().resume()
            "PLAYER_PLAY_LIST" -> {
                // A missing list plays as an empty one, and a missing SONG_POSITION arrives as -1.
                val songs = intent.getParcelableArrayListExtra<Song>("MUSIC_DATA") ?: arrayListOf()
                getPlayer().playList(
                    intent.getStringExtra("GROUP_NAME") ?: "",
                    songs,
                    intent.getIntExtra("SONG_POSITION", -1),
                )
            }
            "PLAYER_PLAY_SONG" -> intent.getParcelableExtra<Song>("MUSIC_DATA")?.let { getPlayer().playSong(it) }
            "PLAYER_TOGGLE_SHUFFLE" -> getPlayer().toggleShuffle()
            "PLAYER_TOGGLE_REPEAT" -> getPlayer().toggleRepeat()
            "PLAYER_PLAY_PREV" -> getPlayer().skipToPrevious()
            "PLAYER_PLAY_NEXT" -> getPlayer().skipToNext()
            "PLAYER_YOUTUBE" -> showYoutube(intent)
            "ACCOUNT_NOT_LOGIN_YET" -> showAccountLoginDialog()
            ACTION_LOCALE_CHANGED -> onLocaleChanged()
        }
        // Any start may carry a feedback message; without a duration it shows for 5000 ms.
        intent.getStringExtra(EXTRA_COMMAND_FEEDBACK)?.let {
            feedbackController.showMessage(it, intent.getLongExtra(EXTRA_COMMAND_FEEDBACK_DURATION_MS, 5000L))
        }
        intent.getStringExtra(EXTRA_SIMULATE_VOICE_COMMAND)?.let {
            // Posted rather than run inline, so the command runs after this start returns, on the
            // main looper.
            delayHandler.post(OverlayTask(this, it, 0))
        }
        val hide = intent.getStringExtra("HIDE_LAYOUT")
        val change = intent.getStringExtra("CHANGE_LAYOUT")
        val layoutType = intent.getStringExtra("LAYOUT_TYPE")
        // Order decides: HIDE_LAYOUT beats everything, then the special CHANGE_LAYOUT values, then
        // any other CHANGE_LAYOUT as a layout name, then LAYOUT_TYPE. For example, HIDE_LAYOUT
        // "LISTENING" with LAYOUT_TYPE "MIC" only hides.
        when {
            hide != null -> hideOverlay(hide)
            change == "HUONG_DAN" -> showUserGuide()
            change == "MO_DANGHE" -> openApp()
            change == "1" && layoutType != null -> {
                // The avatar changed: the bubble is built again with the new picture.
                hideOverlay(layoutType)
                speechController.showOverlay(layoutType)
            }
            change != null -> speechController.showOverlay(change)
            layoutType != null -> speechController.showOverlay(layoutType)
        }
        // Only a MIC start that hides nothing schedules the welcome, and only once; the recognizer
        // is warmed before the welcome is posted.
        if (layoutType == "MIC" && hide == null && !welcomeScheduled) {
            welcomeScheduled = true
            prepareSpeechAfterOverlayVisible()
            delayHandler.post(TrySpeakRunnable(this, startTime))
        }
        return START_STICKY
    }

    /**
     * Pending timers are removed first, so none fires against controllers torn down below.
     */
    override fun onDestroy() {
        delayHandler.removeCallbacksAndMessages(null)
        // unregisterReceiver throws when the receiver was never registered; the catch absorbs
        // that.
        try { unregisterReceiver(paymentReceiver) } catch (_: Exception) { }
        speechManager.destroy()
        feedbackController.dismiss()
        // Iterates a copy of the keys because hideOverlay removes entries from the same map.
        for (type in speechController.overlayViews.keys.toList()) hideOverlay(type)
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Called on every create and start; creating a channel that already exists does not make a
     * second one.
     */
    private fun goForeground() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(getString(R.string.app_name))
            .setOngoing(true)
            .build()
        // Media playback only: recognition runs in the recognizer's own app, and a microphone-type
        // start is refused when the start comes from boot.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        )
    }

    /** Heavy init runs once per service; a failed run clears the flag and retries. */
    fun startOnce(startTime: Long) {
        // Only the caller that flips the flag from false to true posts the init task.
        if (!startScheduled.compareAndSet(false, true)) return
        delayHandler.post(ServiceInitTask(this, 2, startTime))
    }

    /**
     * Removing the map entry first makes a second call for the same type return early; a
     * removeView failure is ignored, since the entry is gone either way.
     */
    private fun hideOverlay(type: String) {
        val view = speechController.overlayViews.remove(type) ?: return
        try { windowManager.removeView(view) } catch (_: Exception) { }
    }

    /**
     * The launch intent may be null, in which case nothing opens, but the panel still closes;
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
     */
    private fun openApp() {
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(it)
        }
        stopSpeechOverlay()
    }

    fun showUserGuide() {
        val intent = Intent(this, UserGuideActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
    }

    fun showAccountLoginDialog() {
        OverlayNotificationHelper(this, windowManager).show(
            getString(R.string.account_not_logged_in_title),
            getString(R.string.account_not_logged_in_message),
            OverlayCallback(this, 4),
        )
    }

    /**
     * A missing list becomes empty, and nothing plays while youtubeController is null.
     */
    private fun showYoutube(intent: Intent) {
        val videos = intent.getParcelableArrayListExtra<VideoInfo>("VIDEO_INFO") ?: arrayListOf()
        youtubeController?.playVideos(intent.getStringExtra("QUERY") ?: "", intent.getStringExtra("PAGE_TOKEN"), videos)
    }

    fun isYoutubePlaying(): Boolean = youtubeController?.isPlaying == true

    /** Commands are read once per processor, so a new language needs a new one. */
    private fun onLocaleChanged() {
        Speech.getInstance(applicationContext).applyLanguage()
        if (!::processor.isInitialized) return
        val old = processor
        processor = CommandProcessor(applicationContext)
        // The Spotify callbacks were set on the old instance, so they are copied over or the new
        // processor would lose them.
        processor.onSpotifyChoiceNeeded = old.onSpotifyChoiceNeeded
        processor.onSpotifyReadyToPlay = old.onSpotifyReadyToPlay
    }

    /**
     * setPackage limits delivery to this app's own receivers.
     */
    fun broadcastPlaybackState(reason: String) {
        sendBroadcast(
            Intent(ACTION_PLAYBACK_STATE).setPackage(packageName).putExtra("REASON", reason)
        )
    }

    fun interruptWelcomePlaybackAtStart() {
        // Interrupts only while the welcome has not finished.
        if (!BootWelcomeCoordinator.welcomeDone.get()) {
            BootWelcomeCoordinator.interruptWelcome(applicationContext)
        }
    }

    /** Warms the recognizer once the bubble shows, so the first tap listens at once. */
    fun prepareSpeechAfterOverlayVisible() {
        // Posted only when the recognizer is not yet ready.
        if (!speechManager.isReady()) {
            delayHandler.post(UiTaskRunnable(7, speechManager, null))
        }
    }

    /** Ends the recognition session; with [resumeWatch] false the watchdog is left alone. */
    fun stopSpeech(resumeWatch: Boolean = true) {
        // The session is cancelled either way; only the watchdog removal depends on the flag.
        speechManager.cancelListening()
        if (resumeWatch) cancelWatchdog()
    }

    /** Called when LISTENING starts a session: a 22 s watchdog closes it without a result. */
    fun onListeningStarted() {
        // Reset so this session's first result is taken, and the old watchdog is removed, so only
        // one is ever pending.
        isSpeechResultHandled = false
        cancelWatchdog()
        val task = OverlayTimeoutTask(this, 1)
        listenWatchdog = task
        delayHandler.postDelayed(task, 22000L)
    }

    private fun cancelWatchdog() {
        listenWatchdog?.let { delayHandler.removeCallbacks(it) }
        listenWatchdog = null
    }

    /** Closes the listening panel, leaves the bubble and hands the sound back to the player. */
    fun stopSpeechOverlay() {
        // Uses the player field, not getPlayer(), so closing the panel never creates a player just
        // to resume it.
        cancelWatchdog()
        speechManager.cancelListening()
        speechController.stopListening()
        callFrom = ""
        player?.resume(false)
    }

    fun clearSimulatedIfIdle() {
        // The flag survives while any question is open, so the follow-up answer is still seen as
        // simulated.
        if (!isPhoneCallPending && !isSpotifyChoicePending && !isAiConversation) {
            isSimulatedInput = false
        }
    }

    fun showFeedbackText(text: String) {
        // resultText may be null when the panel is not built; the feedback overlay shows the text
        // for 5000 ms regardless.
        speechController.resultText?.text = text
        feedbackController.showMessage(text, 5000L)
    }

    fun showSpeechState(type: String) {
        speechController.showOverlay(type)
    }

    fun speakThen(text: String, then: () -> Any?) {
        Speech.getInstance(applicationContext).speak(text, true, true, null, then)
    }

    fun simulateVoiceCommand(text: String) {
        // Set before processing, so every branch below sees the input as simulated.
        isSimulatedInput = true
        Logger.logMessage(TAG, "Simulated voice command: $text")
        processSpokenText(text)
    }

    fun handleSpeechResult(text: String) {
        // Same one-shot guard as handleSpeechResult, so an error after a result, or a second
        // error, is ignored.
        if (isSpeechResultHandled) return
        isSpeechResultHandled = true
        cancelWatchdog()
        Logger.logMessage(TAG, "STT result: $text")
        speechController.resultText?.text = text
        speechController.stopListening()
        processSpokenText(text)
    }

    fun handleSttError(code: Int) {
        if (isSpeechResultHandled) return
        isSpeechResultHandled = true
        cancelWatchdog()
        Logger.logMessage(TAG, "STT error: $code")
        speechController.stopListening()
        val message = getString(sttErrorText(code))
        showFeedbackText(message)
        speakThen(message, OverlayServiceAction(this, 8))
    }

    /**
     * Maps recognizer error codes to messages, e.g. ERROR_NO_MATCH to speech_error_no_match; any
     * unlisted code gets the unknown message.
     */
    private fun sttErrorText(code: Int): Int = when (code) {
        SpeechRecognizer.ERROR_AUDIO -> R.string.speech_error_audio
        SpeechRecognizer.ERROR_CLIENT -> R.string.speech_error_client
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> R.string.speech_error_insufficient_permissions
        SpeechRecognizer.ERROR_NETWORK -> R.string.speech_error_network
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> R.string.speech_error_network_timeout
        SpeechRecognizer.ERROR_NO_MATCH -> R.string.speech_error_no_match
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> R.string.speech_error_recognizer_busy
        SpeechRecognizer.ERROR_SERVER -> R.string.speech_error_server
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> R.string.speech_error_speech_timeout
        else -> R.string.speech_error_unknown
    }

    /** A pending question (call, Spotify choice, AI turn) takes the answer before any command. */
    private fun processSpokenText(text: String) {
        // Order matters when several flags are set: with a call confirmation pending during an AI
        // conversation, "yes" goes to the call.
        when {
            isPhoneCallPending -> answerPhoneCall(text)
            isSpotifyChoicePending -> answerSpotifyChoice(text)
            isAiConversation ->
                if (StopConversationIntent.isStopRequest(text)) {
                    speakThen(getString(R.string.ai_stop_farewell), OverlayServiceAction(this, 0))
                } else {
                    sendAiPrompt(text)
                }
            else -> dispatchCommand(text)
        }
    }

    private fun dispatchCommand(text: String) {
        // Before the heavy init finishes the command is dropped and the sound is handed back,
        // since processor may not exist yet.
        if (!isPlayerReady) return stopSpeechOverlay()
        when (processor.classifyCommand(text)) {
            VoiceCommandCategory.CALL -> startPhoneCall(text)
            VoiceCommandCategory.MUSIC_SEARCH ->
                if (isMusicRequest(text)) {
                    processor.processMusicSearch(text, OverlayResultCallback(this, 1))
                } else {
                    sendAiPrompt(text)
                }
            VoiceCommandCategory.MUSIC_DIRECT -> {
                // While the YouTube player is on screen, the music commands steer it instead.
                val youtube = youtubeController
                if (youtube != null && youtube.isOverlayShown && youtube.overlayViewYoutube.visibility == View.VISIBLE) {
                    youtube.controlYoutubePlayer(processor.youtubeControlCode(text))
                    clearSimulatedIfIdle()
                    return stopSpeechOverlay()
                }
                // Sound comes back first (playing again if it played before listening), so stop,
                // next and previous act on the running player.
                getPlayer().resume(true)
                processor.processCommand(text)
                clearSimulatedIfIdle()
                stopSpeechOverlay()
            }
            else -> {
                processor.processCommand(text)
                // The command runs first; the local player resumes only when YouTube is not
                // playing, so the two do not overlap.
                if (!isYoutubePlaying()) getPlayer().resume(true)
                clearSimulatedIfIdle()
                stopSpeechOverlay()
            }
        }
    }

    /** Only sentences that start with a music command are searched; other speech is a question. */
    private fun isMusicRequest(text: String): Boolean {
        // The keyword JSON is read and parsed from the raw resource on every call.
        val clean = VoiceCommandParser.normalizeCommandText(text)
        val parsed = VoiceCommandParser.parse(clean, loadKeywordConfig(applicationContext, R.raw.keyword))
        // True when a command word matched or the parsed mode is anything other than GENERAL.
        return parsed.matchedCommand != null || parsed.mode != VoiceSearchMode.GENERAL
    }

    /** Result of a voice music search: speak it, then play or give the sound back. */
    fun onMusicSearchResult(success: Boolean, message: String?) {
        // Three outcomes: success speaks its message, if any, before the follow-up action; failure
        // with a message speaks it; failure without one takes a separate action.
        if (success) {
            if (message.isNullOrBlank()) OverlayServiceAction(this, 1).invoke()
            else speakThen(message, OverlayServiceAction(this, 1))
        } else if (!message.isNullOrBlank()) {
            clearSimulatedIfIdle()
            speakThen(message, OverlayServiceAction(this, 8))
        } else {
            OverlayServiceAction(this, 16).invoke()
        }
    }

    // --- AI conversation ---

    private fun sendAiPrompt(text: String) {
        // Set before the request is sent, so the next spoken text goes to the AI path even while a
        // reply is still arriving.
        isAiConversation = true
        cancelAiTimeout()
        showFeedbackText(getString(R.string.ai_thinking))
        // A new ChatManager is made per prompt; the history goes as a copy.
        ChatManager().sendPrompt(
            applicationContext,
            text,
            chatHistory.toList(),
            StreamChunkListener { OverlayCallback(this, 0).invoke(it) },
            PartialTextCallback(this, text),
        ) { OverlayCallback(this, 1).invoke(it) }
    }

    fun scheduleAiTimeout() {
        // Replaces any earlier AI timeout, so only one 25 s timer is pending.
        cancelAiTimeout()
        val task = OverlayTimeoutTask(this, 7)
        aiTimeout = task
        delayHandler.postDelayed(task, 25000L)
    }

    private fun cancelAiTimeout() {
        aiTimeout?.let { delayHandler.removeCallbacks(it) }
        aiTimeout = null
    }

    fun cancelPendingCommandTimeout() {
        pendingCommandTimeout?.let { delayHandler.removeCallbacks(it) }
        pendingCommandTimeout = null
    }

    /**
     * isAiConversation is cleared before clearSimulatedIfIdle, so the simulated flag can clear
     * unless a call or Spotify question is still open.
     */
    fun endAiSession() {
        isAiConversation = false
        isFarewellPending = false
        cancelAiTimeout()
        cancelPendingCommandTimeout()
        chatHistory.clear()
        clearSimulatedIfIdle()
        stopSpeechOverlay()
        if (!isYoutubePlaying()) getPlayer().resume(true)
    }

    /**
     * Aliases for the two cancel methods above.
     */
    fun cancelDismissTask() {
        cancelPendingCommandTimeout()
    }

    fun cancelDelayedTask() {
        cancelAiTimeout()
    }

    // --- Spotify choice ---

    private fun answerSpotifyChoice(text: String) {
        // Without a stored choice the state is cleared and the text is dropped.
        val pending = pendingSpotifyChoice ?: return clearSpotifyChoice(false)
        val index = choiceIndex(text, pending.items.map { it.name })
        if (index == null) {
            // Not understood: ask again; the 15 s cleanup is still running.
            speakThen(pending.prompt, OverlayServiceAction(this, 4))
            return
        }
        // Cleared before announcing, so the next spoken text is not read as another choice.
        clearSpotifyChoice(false)
        val item = pending.items[index]
        announceAndPlaySpotify(item, item.name)
    }

    fun clearSpotifyChoice(cancelled: Boolean) {
        isSpotifyChoicePending = false
        pendingSpotifyChoice = null
        pendingChoiceCleanup?.let { delayHandler.removeCallbacks(it) }
        pendingChoiceCleanup = null
        pendingChoiceTimeout?.let { delayHandler.removeCallbacks(it) }
        pendingChoiceTimeout = null
        if (cancelled) Logger.logMessage(TAG, "Spotify choice cancelled")
    }

    fun announceAndPlaySpotify(item: SpotifySearchItem, announcement: String) {
        showFeedbackText(announcement)
        speakThen(announcement, PairDeferredAction(0, this, item))
    }

    // --- Phone call ---

    private var pendingCall: ResolvedCallTarget? = null
    /** Several contacts matched: the answer picks one, which is then confirmed. */
    private var pendingChoices: List<ResolvedCallTarget>? = null

    /**
     * Both Ready and Choose leave a question open and speak its prompt; Error speaks the message
     * and leaves nothing pending.
     */
    private fun startPhoneCall(text: String) {
        val handler = phoneCallHandler ?: return
        when (val result = handler.prepare(text)) {
            is PhoneCallPrepareResult.Ready -> {
                pendingCall = result.target
                isPhoneCallPending = true
                val prompt = handler.confirmPrompt(result.target)
                showFeedbackText(prompt)
                speakThen(prompt, OverlayServiceAction(this, 2))
            }
            is PhoneCallPrepareResult.Choose -> {
                pendingChoices = result.targets
                isPhoneCallPending = true
                val prompt = handler.choosePrompt(result.targets)
                showFeedbackText(prompt)
                speakThen(prompt, OverlayServiceAction(this, 2))
            }
            is PhoneCallPrepareResult.Error -> {
                showFeedbackText(result.message)
                clearSimulatedIfIdle()
                speakThen(result.message, OverlayServiceAction(this, 8))
            }
        }
    }

    /** The answer to "call X?": yes dials, no cancels, anything else asks again. */
    private fun answerPhoneCall(text: String) {
        // An open contact list takes the answer before any yes or no.
        pendingChoices?.let { return answerContactChoice(text, it) }
        val target = pendingCall ?: return clearPhoneCall(false)
        val handler = phoneCallHandler ?: return clearPhoneCall(false)
        // Splits on spaces and punctuation, and NO is checked before YES: "không gọi" gives
        // "không" and "gọi", so the call is cancelled.
        val words = text.lowercase().split(Regex("[\\s,.!?]+"))
        when {
            words.any { it in NO_WORDS } -> {
                clearPhoneCall(true)
                speakThen(getString(R.string.call_cancelled), OverlayServiceAction(this, 12))
            }
            words.any { it in YES_WORDS } -> {
                clearPhoneCall(false)
                val error = handler.placeCall(target)
                if (error != null) {
                    speakThen(error, OverlayServiceAction(this, 8))
                } else {
                    clearSimulatedIfIdle()
                    stopSpeechOverlay()
                }
            }
            else -> speakThen(handler.confirmPrompt(target), OverlayServiceAction(this, 15))
        }
    }

    /** The answer to "which one?": a name or a position picks it and asks to confirm, no cancels. */
    private fun answerContactChoice(text: String, choices: List<ResolvedCallTarget>) {
        val handler = phoneCallHandler ?: return clearPhoneCall(false)
        // The index is found first, but a no-word still wins: in "không, số hai" the word "hai"
        // would pick the second contact, yet the call is cancelled.
        val index = choiceIndex(text, choices.map { it.contactName.orEmpty() })
        when {
            text.lowercase().split(Regex("[\\s,.!?]+")).any { it in NO_WORDS } -> {
                clearPhoneCall(true)
                speakThen(getString(R.string.call_cancelled), OverlayServiceAction(this, 12))
            }
            index == null -> speakThen(handler.choosePrompt(choices), OverlayServiceAction(this, 15))
            else -> {
                // Moving the pick into pendingCall sends the next answer down the yes/no path of
                // answerPhoneCall.
                pendingChoices = null
                pendingCall = choices[index]
                speakThen(handler.confirmPrompt(choices[index]), OverlayServiceAction(this, 15))
            }
        }
    }

    /**
     * Clears the single target and the list together, so no stale state reaches the next call.
     */
    fun clearPhoneCall(cancelled: Boolean) {
        isPhoneCallPending = false
        pendingCall = null
        pendingChoices = null
        pendingConfirmCleanup?.let { delayHandler.removeCallbacks(it) }
        pendingConfirmCleanup = null
        pendingConfirmTimeout?.let { delayHandler.removeCallbacks(it) }
        pendingConfirmTimeout = null
        if (cancelled) Logger.logMessage(TAG, "Phone call cancelled")
    }

    companion object {
        private const val TAG = "OverlayService"
        private const val CHANNEL_ID = "overlay_service"
        private const val NOTIFICATION_ID = 1001
        const val ACTION_LOCALE_CHANGED = "vn.ixlavel.myassistant.LOCALE_CHANGED"
        const val ACTION_PAYMENT_SUCCESS = "vn.ixlavel.myassistant.action.PAYMENT_SUCCESS"
        const val ACTION_PLAYBACK_STATE = "vn.ixlavel.myassistant.PLAYBACK_STATE"
        const val EXTRA_COMMAND_FEEDBACK = "vn.ixlavel.myassistant.EXTRA_COMMAND_FEEDBACK"
        const val EXTRA_COMMAND_FEEDBACK_DURATION_MS = "vn.ixlavel.myassistant.EXTRA_COMMAND_FEEDBACK_DURATION_MS"
        const val EXTRA_SIMULATE_VOICE_COMMAND = "vn.ixlavel.myassistant.EXTRA_SIMULATE_VOICE_COMMAND"

        /** Read by the posted helpers; it carries no meaning of its own. */
        @JvmField
        val INITIAL_VALUE = 0

        /** Makes sure the service runs with its bubble. */
        fun ensureStarted(service: OverlayService) {
            // A MIC start, so onStartCommand shows the bubble and may schedule the welcome.
            val intent = Intent(service, OverlayService::class.java).putExtra("LAYOUT_TYPE", "MIC")
            ContextCompat.startForegroundService(service, intent)
        }

        /** Parses a spoken choice: a number ("2", "hai", "thứ hai", "second") or a title said aloud. */
        fun choiceIndex(text: String, names: List<String>): Int? {
            // Digits come first and only the first number counts: "bài 2" with three names gives
            // index 1, while "số 7" is out of range and falls through to the words.
            val lower = text.lowercase().trim()
            Regex("\\d+").find(lower)?.value?.toIntOrNull()?.let { n ->
                if (n in 1..names.size) return n - 1
            }
            // Single-word forms must equal a whole word, so "ba" does not match inside "bao"; only
            // forms with a space are matched as substrings.
            val words = lower.split(Regex("\\s+"))
            NUMBER_WORDS.forEachIndexed { i, forms ->
                if (i < names.size && forms.any { it in words || (it.contains(' ') && lower.contains(it)) }) return i
            }
            // Titles are matched as substrings in list order, so the first contained name wins;
            // blank names, such as a missing contact name, are skipped.
            names.forEachIndexed { i, name ->
                if (name.isNotBlank() && lower.contains(name.lowercase())) return i
            }
            return null
        }

        /**
         * Matched against whole lowercased words, so "đồng ý" matches through "đồng".
         */
        private val YES_WORDS = setOf("có", "gọi", "đồng", "ok", "ừ", "vâng", "được", "yes", "call", "yeah")
        private val NO_WORDS = setOf("không", "hủy", "huỷ", "thôi", "đừng", "no", "cancel", "stop")

        /**
         * Position i names choice i, so at most five choices can be picked by word; beyond that
         * only digits or names work.
         */
        private val NUMBER_WORDS = listOf(
            listOf("một", "nhất", "first", "one"),
            listOf("hai", "nhì", "second", "two"),
            listOf("ba", "third", "three"),
            listOf("bốn", "tư", "fourth", "four"),
            listOf("năm", "fifth", "five"),
        )
    }
}
