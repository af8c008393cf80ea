/*
 * Runs the app's music playback around one ExoPlayer, kept as one instance per process through
 * getInstance. Callers load a group list with playList or a single song with playSong. Controls
 * come from the app, from broadcasts sent by the notification buttons, and from media buttons
 * through the MediaSession callback, and all of them end in the same pause, skip and seek methods.
 * Player events come back through the Player.Listener overrides, which refresh the notification,
 * the per-track gain, the visualizer and a play record, and report a short state string to
 * stateCallback. The place in each list or song is saved to SharedPreferences as JSON on switches,
 * pauses, seeks and stops, and is read back when the same list or song is loaded again.
 */
package vn.ixlavel.myassistant

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.audiofx.Visualizer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.util.Log
import android.view.KeyEvent
import androidx.annotation.OptIn
import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.launch
import vn.ixlavel.myassistant.audio.GainAudioProcessor
import vn.ixlavel.myassistant.audio.WaveformRenderersFactory
import vn.ixlavel.myassistant.audio.WaveformTapAudioProcessor
import vn.ixlavel.myassistant.data.repository.MusicRepository

/**
 * Owns the ExoPlayer, both media sessions and the notification, and is its own Player.Listener,
 * added in init and added again in initWhenReady.
 */
@OptIn(UnstableApi::class)
class MyPlayer(
    private val context: Context
) : Player.Listener {
    @JvmField val player: ExoPlayer
    /**
     * Media3 session over player, built in init with the media-button callback; initWhenReady
     * builds a plain one only when this is null.
     */
    private var mediaSession: MediaSession? = null
    /** Session whose token the notification's media style carries. */
    private var notificationSession: MediaSessionCompat? = null
    /**
     * Platform Visualizer on the player's audio session; setupVisualizer replaces it, and it is
     * disabled when playback ends or goes idle.
     */
    private var visualizer: Visualizer? = null
    /**
     * View that receives waveform bytes; while it is null, setupVisualizer returns at once, so no
     * Visualizer is created without a view to draw on.
     */
    var visualizerView: MusicVisualizer? = null
    /**
     * Key under which the current place is saved: the group name for a list, the song path for a
     * single song, or empty before anything is loaded, which makes savePlaybackState skip.
     */
    private var lastPath: String = ""
    /** Amplifier để áp dụng gain (loudness normalization) */
    val gainProcessor = GainAudioProcessor()

    /**
     * Music attributes, passed with true in init so ExoPlayer manages audio focus;
     * setHandleAudioFocus passes them again with a new flag.
     */
    private val audioAttributes: AudioAttributes = AudioAttributes.Builder()
        .setUsage(C.USAGE_MEDIA)
        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
        .build()

    /**
     * Preferences file and keys for shuffle and repeat, kept apart from the player_state file that
     * holds saved places.
     */
    val PREFS_NAME = "playback_settings"
    val KEY_SHUFFLE_MODE = "shuffle_mode"
    val KEY_REPEAT_MODE = "repeat_mode"
    /**
     * Mirrors of the player's modes: read from preferences in init, flipped by the toggle methods,
     * then copied into the player and written back.
     */
    private var shuffleMode = false
    private var repeatMode = Player.REPEAT_MODE_OFF
    // --- Callback báo trạng thái player thay đổi ---
    var stateCallback: ((String) -> Any?)? = null


    /** Flag controlling whether the player requests audio focus. */
    private var handleAudioFocus = true

    private var readyCount = 0

    @JvmField var wasPlaying = false

    @JvmField var isMuted = false

    // Khi true: không gọi stateCallback
    @OptIn(UnstableApi::class)
    private var suppressCallbacks = false

    init {
        // The waveform tap, built around a CallbackDispatcher on this player, and gainProcessor
        // are both handed to the renderers factory, so they sit in the player's audio path.
        val albumWaveformProcessor = WaveformTapAudioProcessor(CallbackDispatcher(this, 3))
        // Start at 1.0f (full volume / 0 dB gain neutral) — no silent playback for
        // files not yet analyzed. setGainDb(analyzedGainDb) is called from
        // onMediaItemTransition / applyGainForCurrentMediaItem.
        gainProcessor.currentGain = 1.0f
        gainProcessor.targetGain = 1.0f
        val renderersFactory = WaveformRenderersFactory(
            context = context,
            waveformAudioProcessor = albumWaveformProcessor,
            gainAudioProcessor = gainProcessor
        )
        // This extra listener only publishes a nonzero audio session id to PlayerState when the
        // player becomes ready; the class's own listener is added further down.
        player = ExoPlayer.Builder(context, renderersFactory)
            .build()
            .also { exoPlayer ->
                exoPlayer.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        when (playbackState) {
                            Player.STATE_READY -> {
                                if (exoPlayer.audioSessionId > 0) {
                                    Logger.logMessage("MusicVisualizer", "AudioSessionId = ${exoPlayer.audioSessionId}")
                                    PlayerState.audioSessionId.value = exoPlayer.audioSessionId
                                }
                            }
                        }
                    }
                })
            }

        // Receives the notification buttons' broadcasts. ACTION_PLAY toggles: pause when playing,
        // else play and rebuild the notification. ACTION_STOP only pauses and keeps the item
        // loaded, unlike stop().
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    ACTION_PLAY -> {
                        if (player.isPlaying){
                            pause()
                        }else {
                            player.playWhenReady = true
                            showNotification()
                        }
                    }
                    ACTION_STOP -> pause()
                    ACTION_NEXT -> skipToNext()
                    ACTION_PREVIOUS -> skipToPrevious()
                }
            }
        }
        // Handles headset and hardware media buttons. Only ACTION_DOWN events are acted on, so the
        // ACTION_UP of the same press does not toggle a second time; true consumes the event,
        // false leaves it to the session's default handling.
        val mediaSessionCallback = object : MediaSession.Callback {
            override fun onMediaButtonEvent(
                session: MediaSession,
                controller: MediaSession.ControllerInfo,
                mediaButtonIntent: Intent
            ): Boolean {
                Logger.log(context, "MyPlayer", "---mediaSessionCallback ${mediaButtonIntent.action}")
                var handled = false
                if (mediaButtonIntent.action != null && Intent.ACTION_MEDIA_BUTTON == mediaButtonIntent.action) {
                    // Android 13 added the typed getParcelableExtra; older versions need the
                    // untyped call.
                    val keyEvent: KeyEvent? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        mediaButtonIntent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
                    } else {
                        mediaButtonIntent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                    }

                    Logger.logMessage("MyPlayer", "---mediaSessionCallback keyEvent.keyCode:" + keyEvent?.keyCode)
                    if (keyEvent?.action == KeyEvent.ACTION_DOWN) {
                        when (keyEvent.keyCode) {
                            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                                Logger.logMessage("MyPlayer","---mediaSessionCallback KEYCODE_MEDIA_PLAY_PAUSE")
                                // Toggles by the current playing state; the notification is then
                                // refreshed by onIsPlayingChanged rather than here.
                                if (player.isPlaying) {
                                    player.playWhenReady = false
                                } else {
                                    player.playWhenReady = true
                                }
                                handled = true
                            }
                            KeyEvent.KEYCODE_MEDIA_NEXT -> {
                                Logger.logMessage("MyPlayer","---mediaSessionCallback KEYCODE_MEDIA_NEXT")
                                skipToNext()
                                handled = true
                            }
                            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                                Logger.logMessage("MyPlayer","---mediaSessionCallback KEYCODE_MEDIA_PREVIOUS")
                                skipToPrevious()
                                handled = true
                            }
                        }
                    }
                }
                if (handled) {
                    return true // Consume the event
                }
                return false
            }
        }

        Logger.logMessage("MEOMEO", "visualizer 1: $visualizer")
        // Registers this object's listener overrides on the player.
        player.addListener(this)

        // Khởi tạo MediaSession
        mediaSession = MediaSession.Builder(context, player)
            .setSessionActivity(
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(ACTION_MEDIA_CONTROLLER),
                    PendingIntent.FLAG_IMMUTABLE
                )
            )
            .setCallback(mediaSessionCallback)
            .build().also { session ->
                session.player = player
                Logger.logMessage("222-MusicActivity", "init mediaSession=${session.id}")
            }
        // Restores shuffle and repeat from earlier runs, both off by default, before anything is
        // loaded.
        shuffleMode = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_SHUFFLE_MODE, false)
        repeatMode = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(KEY_REPEAT_MODE, Player.REPEAT_MODE_OFF)

        player.shuffleModeEnabled = shuffleMode

        player.repeatMode = repeatMode

        player.setAudioAttributes(audioAttributes, true)

        // Đăng ký BroadcastReceiver
        val filter = IntentFilter().apply {
            addAction(ACTION_PLAY)
            addAction(ACTION_STOP)
            addAction(ACTION_NEXT)
            addAction(ACTION_PREVIOUS)
        }

        // From Android 13 a runtime receiver must state whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }

    }

    /**
     * Reattaches to the player that already exists when a screen comes back. Removing before
     * adding keeps the listener from being registered twice; a session is built only if none
     * exists; suppressCallbacks is cleared; STATE_READY and RESUME are replayed so a newly set
     * stateCallback catches up with a player that is already ready or playing, without changing
     * playWhenReady.
     */
    @OptIn(UnstableApi::class)
    fun initWhenReady() {
        // Chỉ re-register listener, KHÔNG gọi playWhenReady — tránh restart player
        player.removeListener(this)
        player.addListener(this)
        Logger.logMessage("222-MusicActivity", "initWhenReady mediaSession=${mediaSession?.id}")

        // Tạo lại MediaSession nếu chưa có
        if (mediaSession == null) {
            mediaSession = MediaSession.Builder(context, player).build()
        }
        suppressCallbacks = false
        // Nếu player đang STATE_READY hoặc isPlaying, bắn lại callback để UI đồng bộ
        if (player.playbackState == Player.STATE_READY) {
            stateCallback?.invoke("STATE_READY")
        }
        if (player.isPlaying) {
            stateCallback?.invoke("RESUME")
        }
    }

    /**
     * Saves the place first, while the position is current, then pauses and rebuilds the
     * notification so its button shows Play.
     */
    fun pause() {
        savePlaybackState()
        player.playWhenReady = false // Pause playback
        showNotification()
    }

    /**
     * Every branch ends with playback on. A short item with a next item moves to it; a long file
     * (over 10 minutes) jumps 4 minutes ahead; a short last item also jumps 4 minutes. Both jumps
     * act only when the timeline holds one item, so a long file inside a list only gets
     * playWhenReady set.
     */
    fun skipToNext() {
        if (player.hasNextMediaItem() && !isLongFile())
            skipToNextSmart()
        else if (isLongFile()) {
            skipToNextSmart()
        } else {
            seekForward()
            Log.e("PlayerState", "seekToNext only item")
        }
        player.playWhenReady = true
        showNotification()
    }

    /**
     * Mirrors skipToNext: a short item with a previous item goes back to it, while a long file or
     * a short first item jumps 4 minutes back, again only on a one-item timeline.
     */
    fun skipToPrevious() {
        if (player.hasPreviousMediaItem() && !isLongFile()) {
            skipToPreviousSmart()
        } else if (isLongFile()) {
            skipToPreviousSmart()
        } else {
            seekBackward()
            Log.e("PlayerState", "seekToPrevious only item")
        }
        player.playWhenReady = true
        showNotification()
    }

    /**
     * Stores the current place under lastPath in player_state as a JSON list. Nothing is saved
     * before anything is loaded or when the timeline is empty. An older entry with the same id is
     * replaced, and only the 10 entries with the newest lastPlayed are kept: with 10 stored and a
     * new key, 11 are sorted and the last one is dropped.
     */
    fun savePlaybackState() {
        if (lastPath.isEmpty()|| player.currentTimeline.windowCount == 0) {
            return
        }
        val state = PlaybackStateBackup(
            id = lastPath,
            groupName = currentGroupName,
            songPath = getCurrentPath(),
            songIndex = player.currentMediaItemIndex,
            positionMs = player.currentPosition
        )
        val position = player.currentPosition
        val prefs = context.getSharedPreferences("player_state", Context.MODE_PRIVATE)
        val json = prefs.getString("playback_states", "[]")
        val type = object : TypeToken<MutableList<PlaybackStateBackup>>() {}.type
        val states: MutableList<PlaybackStateBackup> = PlaybackStateManager.gson.fromJson(json, type)
        // A negative position is stored as 0.
        state.positionMs = position.coerceAtLeast(0L)
        // Bỏ bản cũ của cùng file, thêm bản mới, giữ 10 bản gần nhất
        states.removeAll { it.id == state.id }
        states.add(state)
        val latest = states.sortedByDescending { it.lastPlayed }.take(10)
        prefs.edit()
            .putString("playback_states", PlaybackStateManager.gson.toJson(latest))
            .apply()
    }
     /**
      * Does nothing when the flag is unchanged; otherwise re-applies the same attributes with the
      * new flag, so ExoPlayer starts or stops handling audio focus.
      */
     fun setHandleAudioFocus(handleAudioFocus: Boolean) {
        if (this.handleAudioFocus == handleAudioFocus) return
        this.handleAudioFocus = handleAudioFocus
        player.setAudioAttributes(audioAttributes, handleAudioFocus)
    }

    // ── MEDIA ITEM NAVIGATION ────────────────────────────────────────────────────

    /** Tua tới 4 phút khi chỉ có một item; gần cuối thì sang item kế tiếp hoặc tới cuối. */
    fun seekForward() {
        // Acts only when the timeline holds exactly one item; with a list loaded the call does
        // nothing. Example: at 2:00 of a 10:00 file the target is 6:00, below 9:00, so it seeks
        // there; at 7:00 the target 11:00 passes 9:00, one second before the end, so it goes to
        // the next item if there is one, else to the very end.
        if (player.currentTimeline.windowCount == 1 && player.currentTimeline.periodCount == 1) {
            val duration = player.duration
            val currentPosition = player.currentPosition
            val targetPos = currentPosition + 4 * 60 * 1000
            // With an unknown duration (TIME_UNSET) it always seeks straight to the target.
            if (duration != C.TIME_UNSET && targetPos >= duration - 1000) {
                if (player.hasNextMediaItem()) {
                    player.seekToNextMediaItem()
                } else
                    player.seekTo(duration)
            } else
                player.seekTo(targetPos)
            savePlaybackState()
            showNotification()
        }
    }

    /** Tua lùi 4 phút (không nhỏ hơn 0) khi chỉ có một item. */
    fun seekBackward() {
        if (player.currentTimeline.windowCount == 1 && player.currentTimeline.periodCount == 1) {
            val currentPosition = player.currentPosition
            // At 3:00 the target of minus one minute becomes 0.
            val targetPos = (currentPosition - 4 * 60 * 1000).coerceAtLeast(0)
            player.seekTo(targetPos)
            savePlaybackState()
            showNotification()
        }
    }

    /** File dài hơn 10 phút. */
    fun isLongFile(): Boolean {
        val duration = player.duration
        // The threshold is 600000 ms, so a file of exactly 10:00 is not long, and an unknown
        // duration never is.
        return duration != C.TIME_UNSET && duration > 10 * 60 * 1000
    }

    /** Bài hiện tại, lấy từ metadata của media item đang phát. */
    fun getCurrentSong(): Song? {
        // Null when nothing is loaded; missing tags fall back to fixed Unknown texts and an
        // unknown duration to 0.
        val mediaItem = player.currentMediaItem ?: return null
        val metadata = mediaItem.mediaMetadata
        val path = getCurrentPath()
        return Song(
            title = metadata.title?.toString() ?: "Unknown Title",
            artist = metadata.artist?.toString() ?: "Unknown Artist",
            album = metadata.albumTitle?.toString() ?: "Unknown Album",
            duration = if (player.duration != C.TIME_UNSET) player.duration else 0,
            currentPlayPosition = player.currentPosition,
            path = path
        )
    }

    /** File dài → tua tới, ngắn → sang media item kế tiếp. */
    fun skipToNextSmart() {
        if (isLongFile()) {
            seekForward()
            Log.e("PlayerState", "skipToNextSmart seek in long file")
        } else {
            if (player.hasNextMediaItem()) {
                player.seekToNextMediaItem()
                // Saved after the seek, so the new item's index is what gets stored.
                savePlaybackState()
                Log.e("PlayerState", "seekToNextMediaItem")
            } else seekForward()
        }
    }

    /** File dài → tua lùi, ngắn → về media item trước. */
    fun skipToPreviousSmart() {
        if (isLongFile()) {
            seekBackward()
            Log.e("PlayerState", "skipToPrevSmart seek in long file")
        } else {
            if (player.hasPreviousMediaItem()) {
                player.seekToPreviousMediaItem()
                savePlaybackState()
                Log.e("PlayerState", "seekToPreviousMediaItem")
            } else seekBackward()
        }
    }

    /**
     * Safe to call from any thread: the player is touched only on the main thread, at once when
     * the call is already there.
     */
    fun notifyPlaying(playWhenReady: Boolean) {
        runOnMainThread {
            player.playWhenReady = playWhenReady
            showNotification()
        }
    }

    /** Group of the list now loaded ("" for a single song); sent to the music screen. */
    var currentGroupName: String = ""
        private set

    /**
     * Loads [songs] as the list of [groupName] and plays from [position]. A negative position
     * starts at the song and place last saved for this group, else at the first song.
     */
    fun playList(groupName: String, songs: List<Song>, position: Int) {
        // An empty list changes nothing, not even the saved place.
        if (songs.isEmpty()) return
        // Saves the outgoing list or song under the old lastPath before lastPath is replaced
        // below.
        savePlaybackState()
        // The list order may differ from last time (random order), so the saved song is found by path.
        val saved = if (position < 0) restorePlaybackState(groupName) else null
        val savedIndex = songs.indexOfFirst { it.path == saved?.songPath }
        // Example: position 7 with 5 songs starts at index 4; position -1 with the saved song
        // found at index 3 starts there; -1 with no match starts at index 0.
        val index = if (position >= 0) position.coerceAtMost(songs.size - 1) else savedIndex.coerceAtLeast(0)
        currentGroupName = groupName
        lastPath = groupName
        // The saved millisecond position is used only when the saved song was found in the new
        // list; otherwise playback starts at 0.
        player.setMediaItems(songs.map { it.toMediaItem() }, index, if (savedIndex >= 0) saved!!.positionMs else 0L)
        player.prepare()
        player.playWhenReady = true
        showNotification()
    }

    /** Plays one song on its own; its saved place is keyed by its path. */
    fun playSong(song: Song) {
        savePlaybackState()
        // The saved place is looked up by the song's own path, and currentGroupName is emptied
        // since no group is loaded.
        val saved = restorePlaybackState(song.path)
        currentGroupName = ""
        lastPath = song.path
        player.setMediaItem(song.toMediaItem(), saved?.positionMs ?: 0L)
        player.prepare()
        player.playWhenReady = true
        showNotification()
    }

    /**
     * Hands the sound back after a PlayerAction mute (listening, speech): full volume and audio
     * focus again; with [resume] true, playback goes on only if music was playing before the mute.
     */
    fun resume(resume: Boolean) {
        execute(PlayerResetAction(this, resume))
    }

    /** Plays what the player holds (PLAYER_RESUME), even when it was paused by the user. */
    fun resume() {
        // After stop() the player is idle and must be prepared again.
        if (player.playbackState == Player.STATE_IDLE) player.prepare()
        player.playWhenReady = true
        showNotification()
    }

    /**
     * Flips shuffle, applies it to the player and stores it; apply() writes the preference
     * asynchronously.
     */
    fun toggleShuffle() {
        shuffleMode = !shuffleMode
        player.shuffleModeEnabled = shuffleMode
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_SHUFFLE_MODE, shuffleMode).apply()
    }

    /** Cycles repeat off → all → one → off and stores it. */
    fun toggleRepeat() {
        // Any stored value other than off or all, including one, goes back to off.
        repeatMode = when (repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
        player.repeatMode = repeatMode
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putInt(KEY_REPEAT_MODE, repeatMode).apply()
    }

    /** The newest saved place for [key] (a group name or a song path), or null. */
    fun restorePlaybackState(key: String): PlaybackStateBackup? {
        // An empty key returns null at once.
        if (key.isEmpty()) return null
        val json = context.getSharedPreferences("player_state", Context.MODE_PRIVATE).getString("playback_states", "[]")
        val states: List<PlaybackStateBackup> = PlaybackStateManager.gson.fromJson(json, PlaybackStateListType().type)
        // Sorted with SaveStateComparator before the first match is taken, so when several entries
        // share the key the comparator decides which one is returned.
        return states.sortedWith(SaveStateComparator()).firstOrNull { it.id == key }
    }

    /** What plays now, as the music screen shows it. */
    fun getPlaybackState(): PlaybackState = PlaybackState(
        song = getCurrentSong(),
        itemCount = player.mediaItemCount,
        groupName = currentGroupName,
        isPlaying = player.isPlaying,
        duration = if (player.duration != C.TIME_UNSET) player.duration else 0L,
        position = player.currentPosition,
        isShuffleEnabled = player.shuffleModeEnabled,
        repeatMode = player.repeatMode
    )


    /**
     * Holds the singleton, the thread helpers and the notification broadcast actions.
     */
    companion object {
        // @Volatile so a thread reading outside the lock in getInstance sees the value another
        // thread published.
        @Volatile
        var instance: MyPlayer? = null

        // Compares paths after turning backslashes into slashes; when the whole paths differ it
        // falls back to the file names. Example: a backslash path ending in a.mp3 and
        // /sdcard/a.mp3 both end in a.mp3, so they match. Either blank gives false, and a name
        // with no slash is compared as a whole.
        @JvmStatic
        fun isSamePath(first: String, second: String): Boolean {
            if (first.isBlank() || second.isBlank()) return false
            val a = first.replace('\\', '/')
            val b = second.replace('\\', '/')
            if (a == b) return true
            return a.substringAfterLast('/', a) == b.substringAfterLast('/', b)
        }
        // Runs action inline on the main thread, else posts it to the main looper.
        private fun runOnMainThread(action: () -> Unit) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                action()
            } else {
                Handler(Looper.getMainLooper()).post(action)
            }
        }
        /** Runs [action] on the player's (main) thread: at once when already there, else posted. */
        @JvmStatic
        fun execute(action: Function0<*>) {
            runOnMainThread { action.invoke() }
        }

        /** Posts [action] to the player's (main) thread. */
        fun post(action: () -> Unit) {
            // Always posts, even from the main thread, so action runs after the current message
            // finishes, unlike execute.
            Handler(Looper.getMainLooper()).post(action)
        }

        // Double-checked: the unlocked read serves the common case, and the second read inside the
        // lock keeps two threads from building two players. Only the application context is kept,
        // so the singleton holds no Activity.
        fun getInstance(context: Context): MyPlayer {
            Logger.logMessage("222-MusicActivity", "appContext: ${System.identityHashCode(context)}")
             return instance ?: synchronized(this) {
                instance ?: MyPlayer(context.applicationContext).also {
                    instance = it
                }
            }
        }
        // Notification actions
        const val ACTION_PLAY = "vn.ixlavel.myassistant.ACTION_PLAY"
        const val ACTION_STOP = "vn.ixlavel.myassistant.ACTION_STOP"
        const val ACTION_NEXT = "vn.ixlavel.myassistant.ACTION_NEXT"
        const val ACTION_PREVIOUS = "vn.ixlavel.myassistant.ACTION_PREVIOUS"
        const val ACTION_MEDIA_CONTROLLER = "vn.ixlavel.myassistant.ACTION_MEDIA_CONTROLLER"
    }

    /**
     * Rebuilds and reposts the single media notification from the current item and play state;
     * most state changes call it so the play/pause button matches isPlaying. Re-creating an
     * existing channel id only updates its name and description. With nothing loaded it returns
     * before posting.
     */
    fun showNotification() {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            "music_channel",
            "Music Player",
            NotificationManager.IMPORTANCE_LOW
        ).apply { description = "Controls music playback" }
        notificationManager.createNotificationChannel(channel)
        val currentSong = getCurrentSong() ?: return

        // PendingIntent cho các nút điều khiển
        val playPauseIntent = PendingIntent.getBroadcast(context, 0,
            Intent(ACTION_PLAY), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // All four broadcasts share request code 0; their differing actions keep them separate
        // PendingIntents.
        val stopIntent = PendingIntent.getBroadcast(context, 0,
            Intent(ACTION_STOP), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val nextIntent = PendingIntent.getBroadcast(context, 0,
            Intent(ACTION_NEXT), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val previousIntent = PendingIntent.getBroadcast(context, 0,
            Intent(ACTION_PREVIOUS), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // Tạo MediaSessionCompat để lấy token: one for the player, made on the first call
        val mediaSessionCompat = notificationSession ?: MediaSessionCompat(context, "MyPlayer").also { notificationSession = it }
        // This compat session only supplies the MediaStyle token and is separate from the Media3
        // mediaSession built in init.
        val token = mediaSessionCompat.sessionToken

        // Tạo notification
        val notification = NotificationCompat.Builder(context, "music_channel")
            .setContentTitle(currentSong.title)
            .setContentText(currentSong.artist)
            .setSmallIcon(R.drawable.ic_music)
            .addAction(androidx.media3.session.R.drawable.media3_icon_previous, "Previous", previousIntent)
            .addAction(
                if (player.isPlaying) androidx.media3.session.R.drawable.media3_icon_pause else androidx.media3.session.R.drawable.media3_icon_play,
                if (player.isPlaying) "Pause" else "Play", playPauseIntent)
            .addAction(androidx.media3.session.R.drawable.media3_icon_next, "Next", nextIntent)
            .addAction(androidx.media3.session.R.drawable.media3_icon_stop, "Stop", stopIntent)
            .setStyle(MediaStyle()
                .setMediaSession(token) // Liên kết với MediaSessionCompat
            )
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true) // Không xóa thông báo khi vuốt
            .build()

        // Id 2 is shared with cancelNotification; each call replaces the earlier notification.
        notificationManager.notify(2, notification)
    }

    /**
     * Removes the notification posted with id 2.
     */
    private fun cancelNotification() {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(2)
    }

    fun getCurrentPath(): String {
        val mediaItem = player.currentMediaItem ?: return ""
        val localConfig = mediaItem.localConfiguration ?: return ""
        val raw = localConfig.uri.path?.takeIf { it.isNotBlank() } ?: localConfig.uri.toString()
        return raw.replace('\\', '/')
    }

    // ── Listener overrides ──

    @OptIn(UnstableApi::class)
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Ready publishes the session id, rebuilds the visualizer and the notification.
        val reason = when (playbackState) {
            Player.STATE_READY -> {
                readyCount = 0
                if (player.audioSessionId > 0) {
                    PlayerState.audioSessionId.value = player.audioSessionId
                }
                setupVisualizer()
                showNotification()
                "STATE_READY"
            }
            // Idle is reported as STATE_ENDED too; buffering and any other state report UNKNOW.
            Player.STATE_ENDED, Player.STATE_IDLE -> {
                visualizer?.enabled = false
                cancelNotification()
                "STATE_ENDED"
            }
            else -> "UNKNOW"
        }

        // While suppressCallbacks is true, every listener override skips stateCallback;
        // initWhenReady clears it.
        if (!suppressCallbacks) {
            stateCallback?.invoke(reason)
        }
    }

    @OptIn(UnstableApi::class)
    override fun onAudioSessionIdChanged(audioSessionId: Int) {
        // Id 0 means no session and is ignored; a new id rebuilds the visualizer, since a
        // Visualizer is bound to one session.
        if (audioSessionId != 0) {
            Logger.logMessage("MusicVisualizer", "onAudioSessionIdChanged: $audioSessionId")
            PlayerState.audioSessionId.value = audioSessionId
            if (visualizerView != null) {
                setupVisualizer()
            }
            if (!suppressCallbacks) {
                stateCallback?.invoke("AUDIO_SESSION")
            }
        }
    }
    @OptIn(UnstableApi::class)
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Runs on every play-state change, including ones from media buttons, so the notification
        // button always follows.
        showNotification()
        if (isPlaying && visualizerView != null) {
            setupVisualizer()
        }
        if (!suppressCallbacks) {
            stateCallback?.invoke(if (isPlaying) "RESUME" else "PAUSE")
        }
    }

    @OptIn(UnstableApi::class)
    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        showNotification()
        // A null item sets 0 dB and records no play; otherwise the stored gain is looked up and
        // the play is recorded by the item's URI path.
        applyGainForMediaPath(mediaItem)
        // Each song that starts counts as a play of its file (play count and last-played time).
        mediaItem?.localConfiguration?.uri?.path?.let { MusicRepository.getInstance(context).recordPlayAsync(it) }
        if (!suppressCallbacks) {
            stateCallback?.invoke("MEDIA_ITEM_TRANSITION")
        }
    }

    @OptIn(UnstableApi::class)
    override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int
    ) {
        // Reports seeks and automatic item changes alike; only the string reaches the callback.
        if (!suppressCallbacks) {
            stateCallback?.invoke("POSITION_DISCONTINUITY")
        }
    }

    /**
     * Lỗi phát từ ExoPlayer: log path + mã lỗi, ghi crash log, báo user bằng TTS
     * rồi dừng phát.
     */
    override fun onPlayerError(error: PlaybackException) {
        // Logs and reports the error with the current path, speaks a message to the user, then
        // posts the pause to the main thread.
        val path = getCurrentPath()
        Log.e("PlayerState", "onPlayerError code=${error.errorCodeName} path=$path msg=${error.message}", error)
        CrashHandler.logError(context.applicationContext, "ExoPlayer",
            "PlaybackException: ${error.errorCodeName} msg=${error.message}", error)
        Speech.getInstance(context.applicationContext).speak("Không phát được định dạng nhạc này", false, false)
        // Dừng phát trên main thread
        Handler(Looper.getMainLooper()).post { player.playWhenReady = false }
    }

    @OptIn(UnstableApi::class)
    private fun setupVisualizer() {
        Logger.logMessage("MEOMEO","setupVisualizer visualizer: $visualizerView")
        if (visualizerView == null) return

        // Releases any earlier instance before building a new one, so only one Visualizer captures
        // at a time.
        visualizer?.release()
        val audioSessionId = player.audioSessionId
        if (audioSessionId == 0) {
            Log.e("VisualizerError", "setupVisualizer: Invalid audio session ID: $audioSessionId")
            return
        }
        Logger.logMessage("MEOMEO","setupVisualizer OK")
        try {
            visualizer = Visualizer(audioSessionId).apply {
                // Largest capture size the device allows, the second value of the [min, max]
                // range.
                captureSize = Visualizer.getCaptureSizeRange()[1]
                // Captures at half the maximum rate, waveform only: the flags ask for waveform
                // true and FFT false.
                setDataCaptureListener(
                    object : Visualizer.OnDataCaptureListener {
                        override fun onWaveFormDataCapture(
                            visualizer: Visualizer?,
                            waveform: ByteArray?,
                            samplingRate: Int
                        ) {
                            // Each waveform reaches the view through view.post, so setWaveform
                            // runs on the view's UI thread.
                            waveform?.let { data ->
                                visualizerView?.let { view -> view.post { view.setWaveform(data) } }
                            }
                        }

                        override fun onFftDataCapture(
                            visualizer: Visualizer?,
                            fft: ByteArray?,
                            samplingRate: Int
                        ) {
                        }
                    },
                    Visualizer.getMaxCaptureRate() / 2,
                    true,
                    false
                )
                enabled = true
            }

        } catch (e: Exception) {

            Log.e("VisualizerError", "Failed to initialize Visualizer: ${e.message}")
        }
    }

    /**
     * Apply per-track gain for the media item at current position.
     */
    private fun applyGainForCurrentMediaItem() {
        // A blank path sets 0 dB at once; otherwise the stored gain is read in a coroutine and
        // applied only when that lookup returns.
        val path = getCurrentPath()
        if (path.isBlank()) {
            Log.d("LoudnessGain", "applyGain: path rỗng → gain=0")
            gainProcessor.setGainDb(0f)
            return
        }
        MyApp.applicationScope.launch {
            val repo = MusicRepository.getInstance(context)
            val db = repo.getGainDb(path)
            Log.i("LoudnessGain", "applyGain path=$path gainDb=${"%.1f".format(db)} dB")
            gainProcessor.setGainDb(db)
        }
    }

    /**
     * Apply per-track gain for the media item being transitioned to.
     */
    private fun applyGainForMediaPath(mediaItem: MediaItem?) {
        val uri = mediaItem?.localConfiguration?.uri
        // Uses the URI path, or the whole URI when its path is blank, without the backslash change
        // that getCurrentPath makes.
        val path = uri?.let { it.path?.takeIf { p -> p.isNotBlank() } ?: it.toString() }
        if (path.isNullOrBlank()) {
            Log.d("LoudnessGain", "applyGain(transition): path rỗng → gain=0")
            gainProcessor.setGainDb(0f)
            return
        }
        MyApp.applicationScope.launch {
            val repo = MusicRepository.getInstance(context)
            val db = repo.getGainDb(path)
            Log.i("LoudnessGain", "applyGain(transition) path=$path gainDb=${"%.1f".format(db)} dB")
            gainProcessor.setGainDb(db)
        }
    }

    /**
     * Saves the place before stop resets the player, then rewinds to 0 and removes the
     * notification; resume() prepares the player again from this idle state.
     */
    fun stop() {
        savePlaybackState()
        player.stop()
        player.seekTo(0)
        cancelNotification()
    }
}
