package vn.ixlavel.myassistant

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.media3.common.Player
import vn.ixlavel.myassistant.ui.music.MusicLibraryViewModel

/**
 * Màn hình thư viện nhạc: bài hát theo nhóm (ca sĩ, album hoặc thư mục) và các nút điều khiển.
 * Every play, pause and skip goes to OverlayService as an intent; the service signals each player
 * change by broadcast and this screen shows the player's state.
 */
class MusicActivity : AppCompatActivity() {
    lateinit var expandableListView: ExpandableListView
    lateinit var btnFilterArtist: View
    lateinit var btnFilterAlbum: View
    lateinit var btnFilterFolder: View
    lateinit var localDB: AppPreferences
    lateinit var musicCollector: MusicCollector

    /** Whole library as last loaded or scanned. */
    var songs: List<Song> = emptyList()
    var groupedSongs = LinkedHashMap<Group, List<Song>>()
    /** "Artist", "Album" or "Folder". */
    var groupFilter = "Album"
    var searchText = ""
    var currentGroupName: String? = null
    var playbackState = PlaybackState(null, 0, "", false, 0L, 0L, false, Player.REPEAT_MODE_OFF)
    var isClosing = false
    /** True while a scan started from this screen runs. */
    var isScanning = false

    private var adapter: MusicExpandableAdapter? = null
    private val viewModel: MusicLibraryViewModel by viewModels()

    /** Returns from the setup screen; the listener checks overlay and audio permissions again. */
    @Suppress("UNCHECKED_CAST")
    private val setupLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        MultiCallbackListener(this, 10) as ActivityResultCallback<ActivityResult>
    )

    /** OverlayService signals each player change; the state itself is read from the player. */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            MyPlayer.instance?.let { showPlaybackState(it.getPlaybackState()) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_music)
        localDB = AppPreferences(this)
        musicCollector = MusicCollector(this)
        expandableListView = findViewById(R.id.expandableListView)
        btnFilterArtist = findViewById(R.id.btnFilterArtist)
        btnFilterAlbum = findViewById(R.id.btnFilterAlbum)
        btnFilterFolder = findViewById(R.id.btnFilterFolder)

        // Action numbers are those of MusicActivityClickListener.
        listOf(
            R.id.iconShuffle to 0, R.id.iconRepeat to 1, R.id.iconPrev to 2, R.id.iconPlayPause to 3,
            R.id.iconNext to 4, R.id.btnFilterArtist to 5, R.id.iconAssistant to 6, R.id.btnExit to 7,
            R.id.btnFilterAlbum to 8, R.id.btnFilterFolder to 9, R.id.btnScan to 10, R.id.btnSettings to 11,
        ).forEach { (id, action) -> findViewById<View>(id).setOnClickListener(MusicActivityClickListener(this, action)) }

        MyPlayer.getInstance(this).visualizerView = findViewById(R.id.visualizer)
        ContextCompat.registerReceiver(
            this, stateReceiver, IntentFilter(OverlayService.ACTION_PLAYBACK_STATE), ContextCompat.RECEIVER_NOT_EXPORTED
        )

        val firstSetup = intent.getBooleanExtra("first_setup", false)
        if (firstSetup || !PermissionHelper.hasRequiredPermissions(this)) {
            setupLauncher.launch(Intent(this, SettingsActivity::class.java).putExtra("first_setup", firstSetup))
        } else {
            loadLibrary()
        }
        if (intent.getBooleanExtra("start_listening", false)) {
            switchOverlayLayout("LISTENING", "Activity")
        }
    }

    override fun onStart() {
        super.onStart()
        MyPlayer.instance?.let { showPlaybackState(it.getPlaybackState()) }
    }

    override fun onDestroy() {
        unregisterReceiver(stateReceiver)
        MyPlayer.instance?.let { if (it.visualizerView?.context === this) it.visualizerView = null }
        super.onDestroy()
    }

    private fun loadLibrary() {
        viewModel.loadLibrary(CallbackDispatcher({ list: Any? ->
            @Suppress("UNCHECKED_CAST")
            songs = list as List<Song>
            setFilter(groupFilter)
        }, 2))
    }

    /** Regroups [songs] by [filter] and shows them; the pressed filter button is disabled. */
    fun setFilter(filter: String) {
        groupFilter = filter
        groupedSongs = LinkedHashMap<Group, List<Song>>(songs.groupByTo(LinkedHashMap<Group, MutableList<Song>>()) { song ->
            when (filter) {
                "Artist" -> Group(song.artist, song.artist)
                "Folder" -> {
                    val folder = song.path.replace('\\', '/').substringBeforeLast('/', "")
                    Group(folder, folder.substringAfterLast('/'))
                }
                else -> Group(song.album, song.album)
            }
        })
        adapter = MusicExpandableAdapter(
            this, groupedSongs, playbackState.song, MusicPlayHandler(this, 0), MusicPlayHandler(this, 1)
        )
        expandableListView.setAdapter(adapter)
        showPlaybackState(playbackState)
        val pressedId = when (filter) {
            "Artist" -> btnFilterArtist.id
            "Folder" -> btnFilterFolder.id
            else -> btnFilterAlbum.id
        }
        btnFilterArtist.isEnabled = btnFilterArtist.id != pressedId
        btnFilterAlbum.isEnabled = btnFilterAlbum.id != pressedId
        btnFilterFolder.isEnabled = btnFilterFolder.id != pressedId
    }

    /** Marks the playing group and song and updates the now-playing line and play button. */
    fun showPlaybackState(state: PlaybackState) {
        playbackState = state
        adapter?.let { a ->
            a.updatePlaying(state.groupName, a.groups.indexOfFirst { it.name == state.groupName }, null, state.song, state.isPlaying)
            a.notifyDataSetChanged()
        }
        findViewById<TextView>(R.id.tvSongTitle).text = state.song?.title.orEmpty()
        findViewById<TextView>(R.id.tvArtist).text = state.song?.artist.orEmpty()
        findViewById<ImageView>(R.id.iconPlayPause).setImageResource(
            if (state.isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        )
    }

    /** Pauses when playing, else resumes what the player holds. */
    fun togglePlayback() {
        val intent = Intent(this, OverlayService::class.java)
        intent.action = if (playbackState.isPlaying) "PLAYER_PAUSE" else "PLAYER_RESUME"
        startService(intent)
    }

    /** Keeps OverlayService running in the foreground while music plays from this screen. */
    fun startKeepAlive() {
        ContextCompat.startForegroundService(this, Intent(this, OverlayService::class.java).putExtra("KEEP_ALIVE", true))
    }

    /** Asks OverlayService to show [layoutType] ("MIC", "LISTENING", …) for [callFrom]. */
    fun switchOverlayLayout(layoutType: String, callFrom: String) {
        val intent = Intent(this, OverlayService::class.java)
        intent.putExtra("CALL_FROM", callFrom)
        intent.putExtra("LAYOUT_TYPE", layoutType)
        ContextCompat.startForegroundService(this, intent)
    }

    fun onOverlayPermissionGranted() {
        if (localDB.preferences.getBoolean("OVERLAY_ENABLED", true)) {
            switchOverlayLayout("MIC", "")
        }
    }

    fun onPermissionResult(audioGranted: Boolean) {
        if (audioGranted) loadLibrary()
    }
}
