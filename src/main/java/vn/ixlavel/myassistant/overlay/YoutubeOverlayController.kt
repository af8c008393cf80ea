/*
 * Runs a floating YouTube player window for the overlay service. It combines a WebView page built
 * on the YouTube IFrame API, a paged list of search results, play/pause and previous/next buttons,
 * a seek bar and drag/resize handling. playVideos stores a result page and calls
 * showYoutubeOverlay. On its first call, showYoutubeOverlay inflates the layout, wires every view
 * and the JavaScript bridge, and adds the window; later calls only make it visible again. The
 * videos list, currentIndex, nextPageToken and loadingMore are shared by the buttons,
 * controlYoutubePlayer, the list adapter and the scroll-driven page loader. webView is assigned
 * only inside showYoutubeOverlay, so loadVideo must not run before the window exists.
 */
package vn.ixlavel.myassistant.overlay

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.dao.MixedCallback
import app.overlay.FocusOnTouchListener
import app.overlay.StringValueCallback
import app.overlay.WebViewFocusListener
import app.overlay.YoutubeClickListener
import app.overlay.YoutubeDragListener
import app.overlay.YoutubeSeekCallback
import java.util.Locale
import vn.ixlavel.myassistant.OverlayService
import vn.ixlavel.myassistant.R
import vn.ixlavel.myassistant.VideoInfo
import vn.ixlavel.myassistant.VideoListAdapter
import vn.ixlavel.myassistant.Youtube

/**
 * host must be an OverlayService at runtime. showYoutubeOverlay, bindVideoInfo and both loaders
 * cast it, and the cast throws ClassCastException for any other Host.
 */
class YoutubeOverlayController(val host: Host) {
    interface Host {
        fun startActivity(intent: Intent)
        /**
         * Coroutine scope in which the list's scroll listener launches the next-page load.
         */
        val scope: CoroutineScope
    }

    /**
     * Root of the inflated overlay_youtube layout, assigned once on the first showYoutubeOverlay
     * call.
     */
    private lateinit var overlayView: View
    /**
     * True once the window has been built. It is set early in showYoutubeOverlay and not cleared
     * anywhere here, so closing only hides the view and later shows reuse it.
     */
    private var overlayAdded = false
    private var overlayShown = false
    /**
     * Created together with the window. Pause, play, seek and loadVideo all need it, which is why
     * several callers test isInitialized or overlayAdded first.
     */
    lateinit var webView: WebView
    /**
     * VideoListAdapter holds this same list object, so each change here is followed by a notify
     * call whenever the adapter exists.
     */
    val videos = ArrayList<VideoInfo>()
    /**
     * Index into videos of the current item; previous and next wrap it around both ends.
     */
    var currentIndex = 0
    /**
     * Token for the next result page; null stops the scroll listener from asking for more.
     */
    private var nextPageToken: String? = null
    /**
     * Stops a second page load from launching while one is running. It is set before the launch
     * and cleared once the page has been appended.
     */
    private var loadingMore = false
    /**
     * Query kept from playVideos, so later pages repeat the same search.
     */
    private var searchQuery = ""
    private lateinit var videoListAdapter: VideoListAdapter
    lateinit var videoListContainer: View
    /**
     * Handler on the main looper; bridge callbacks and some button handlers post view changes
     * through it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** The player window, under the name the click, drag and list handlers use. */
    val overlayViewYoutube: View
        get() = overlayView
    var isOverlayShown: Boolean
        get() = overlayShown
        set(value) { overlayShown = value }
    var isSeekPending = false
    /** Set by the page: true while the video plays. */
    @Volatile var isPlaying = false

    /**
     * Shows a search result in the player (PLAYER_YOUTUBE): the list replaces the current one and
     * its first video starts; pageToken and query let the list load further pages.
     */
    fun playVideos(query: String, pageToken: String?, list: List<VideoInfo>) {
        // Replaces the whole state: a new query and token, the load flag cleared, the list swapped
        // and the index reset to the first item.
        searchQuery = query
        nextPageToken = pageToken
        loadingMore = false
        videos.clear()
        videos.addAll(list)
        currentIndex = 0
        // The adapter exists only after the window was built; until then, the list appears when
        // showYoutubeOverlay creates it.
        if (::videoListAdapter.isInitialized) videoListAdapter.notifyDataSetChanged()
        // If the window is already built, the first result loads here. Otherwise
        // showYoutubeOverlay builds the window and loads videos[currentIndex], which is 0 by now.
        if (overlayAdded && ::overlayView.isInitialized && videos.isNotEmpty()) {
            loadVideo(videos[0])
            bindVideoInfo(videos[0], overlayView)
        }
        showYoutubeOverlay()
    }

    /** bindVideoInfo under the names the list and nav-button handlers call. */
    fun showVideo(video: VideoInfo, view: View) = bindVideoInfo(video, view)
    fun updateVideoInfo(video: VideoInfo, view: View) = bindVideoInfo(video, view)

    /**
     * Codes: 1 previous, 2 pause, 3 play, 4 next. Any other code is ignored. Pause and play are
     * skipped until the WebView exists, since it is only created when the overlay is first shown;
     * previous and next, while the list is empty.
     */
    fun controlYoutubePlayer(actionCode: Int) {
        Log.e("AssistantService", "---controlYoutubePlayer, state=" + actionCode)

        // Previous and next compute the new index, then reload only when the window exists, since
        // loadVideo needs webView. showYoutubeOverlay then reveals or builds the window, and a
        // newly built window loads videos[currentIndex] itself.
        when (actionCode) {
            1 -> if (videos.isNotEmpty()) {
                // previous
                currentIndex = if (currentIndex <= 0) videos.size - 1 else currentIndex - 1
                // Clamps an index left beyond a shorter list: with 5 videos, an index of 7 becomes
                // 6 and then 4.
                currentIndex = currentIndex.coerceIn(0, videos.size - 1)
                if (overlayAdded) { loadVideo(videos[currentIndex]); bindVideoInfo(videos[currentIndex], overlayView) }
                showYoutubeOverlay()
            }

            2 -> {
                // pause
                if (::webView.isInitialized) webView.evaluateJavascript("pauseVideo();", null)
            }

            3 -> {
                // play
                if (::webView.isInitialized) webView.evaluateJavascript("playVideo();", null)
            }

            4 -> if (videos.isNotEmpty()) {
                // next
                currentIndex = if (currentIndex >= videos.size - 1) 0 else currentIndex + 1
                // Same clamp as for previous, so the index is valid for videos before it is read.
                currentIndex = currentIndex.coerceIn(0, videos.size - 1)
                if (overlayAdded) { loadVideo(videos[currentIndex]); bindVideoInfo(videos[currentIndex], overlayView) }
                showYoutubeOverlay()
            }
        }
    }

    /**
     * Each call loads a whole new page for one video rather than switching videos inside the
     * existing player, so the player is rebuilt and autoplays from the start. The videoId is
     * placed into the script as a quoted string literal.
     */
    fun loadVideo(videoInfo: VideoInfo) {
        // The page loads the IFrame API script, creates the player in #player and starts it on
        // onReady. On PLAYING it starts a one-second timer that sends the current time and
        // duration to Android.onUpdateProgress; ENDED and PAUSED call the matching bridge methods.
        // playVideo, pauseVideo and seekTo are the function names the Kotlin side evaluates.
        val html = """
        <!DOCTYPE html>
        <html>
        <head>
            <meta name="viewport" content="width=device-width, initial-scale=1"/>
            <style>
                html,body { margin:0; padding:0; background:#000; height:100%; }
                #player { width:100%; height:100%; }
            </style>
            <script>
                var tag = document.createElement('script');
                tag.src = "https://www.youtube.com/iframe_api";
                var firstScriptTag = document.getElementsByTagName('script')[0];
                firstScriptTag.parentNode.insertBefore(tag, firstScriptTag);

                var player;
                function onYouTubeIframeAPIReady() {
                    player = new YT.Player('player', {
                        height: '100%',
                        width: '100%',
                        videoId: '${videoInfo.videoId}',
                        playerVars: {
                            'autoplay': 1,
                            'controls': 0,
                            'playsinline': 1,
                            'fs': 0,
                            'rel': 0,
                            'modestbranding': 1
                        },
                        events: {
                            'onReady': function(e){
                                try { Android.onPlayerReady(); } catch(err) {}
                                e.target.playVideo();
                            },
                            'onStateChange': onPlayerStateChange
                        }
                    });
                }
                function playVideo(){ if(player) player.playVideo(); }
                function pauseVideo(){ if(player) player.pauseVideo(); }
                function loadById(id){ if(player) player.loadVideoById(id); }
                var progressInterval;
                function onPlayerStateChange(event) {
                    if (event.data == YT.PlayerState.PLAYING) {
                        clearInterval(progressInterval);
                        progressInterval = setInterval(getCurrentTime, 1000);
                        Android.onVideoPlaying();
                    } else if (event.data == YT.PlayerState.ENDED) {
                        Android.onVideoEnded();
                    } else if (event.data == YT.PlayerState.PAUSED) {
                        Android.onVideoPaused();
                    }
                }
                function getCurrentTime() {
                    if (player) {
                        var time = player.getCurrentTime();
                        Android.onUpdateProgress(time, player.getDuration());
                    }
                }
                function seekTo(seconds) {
                    if (player) {
                        player.seekTo(seconds, true);
                    }
                }
            </script>
        </head>
        <body>
            <div id="player"></div>
        </body>
        </html>
        """.trimIndent()

        // The youtube.com base URL gives the inline page that origin.
        webView.loadDataWithBaseURL("https://www.youtube.com", html, "text/html", "utf-8", null)
        overlayShown = true
    }

    fun showYoutubeOverlay() {
        Log.e("OnlineMusic", "showYoutubeOverlay state=-1, isOverlayAdded=" + overlayAdded)
        // If the window is already built, it is only made visible again, keeping the current page
        // and position; posting keeps the view change on the main thread.
        if (overlayAdded && ::overlayView.isInitialized) {
            mainHandler.post { overlayView.visibility = View.VISIBLE }
            return
        }

        val service = host as OverlayService
        // Inflated without a parent, because the window manager becomes its parent in addView at
        // the end.
        overlayView = LayoutInflater.from(service.getAppContext()).inflate(R.layout.overlay_youtube, null)
        val btnPrev = overlayView.findViewById<ImageButton>(R.id.btnPrev)
        val btnNext = overlayView.findViewById<ImageButton>(R.id.btnNext)
        Log.e("OnlineMusic", "showYoutubeOverlay tạo mới")
        // Set before the wiring, so any later call takes the early return above.
        overlayAdded = true

        val dm = Resources.getSystem().displayMetrics
        val screenWidth = dm.widthPixels
        val screenHeight = dm.heightPixels

        // Always half the screen width, since w/2 is at least w/5; on a 1080 x 2340 display this
        // is 540.
        val mdWidth = max(
            screenWidth / 2,
            screenWidth / 5
        )
        // The larger of half the width and a fifth of the height: 1080 x 2340 gives max(540, 468)
        // = 540. Both sizes are only defaults for the saved values read below.
        val mdHeight = max(
            screenWidth / 2,
            screenHeight / 5
        )

        // An application overlay window that does not take key input focus.
        val params = WindowManager.LayoutParams(
            mdWidth,
            mdHeight,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        params.gravity = Gravity.TOP or Gravity.START
        // Overwritten by the saved pos_x and pos_y before the window is added.
        params.x = 100
        params.y = 100

        val btnPlayPause = overlayView.findViewById<ImageButton>(R.id.btnPlayPause)

        // --- Video list ---
        videoListContainer = overlayView.findViewById(R.id.videoListContainer)
        val videoRecyclerView = overlayView.findViewById<RecyclerView>(R.id.videoRecyclerView)
        // The adapter receives the same videos list, so appends and replacements show up once it
        // is notified.
        videoListAdapter = VideoListAdapter(videos, MixedCallback(4, this, btnPlayPause))
        videoRecyclerView.layoutManager = LinearLayoutManager(service.getAppContext())
        videoRecyclerView.adapter = videoListAdapter

        // load the next page when the list is scrolled near its end
        videoRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                // Only downward scrolls can trigger a load.
                if (dy > 0) {
                    val layoutManager = rv.layoutManager as LinearLayoutManager
                    val lastVisible = layoutManager.findLastVisibleItemPosition()
                    // Fires when the last visible row is within two of the end; with 20 videos,
                    // that is row 18 or 19. loadingMore blocks repeats while a page is in flight,
                    // and a null token means there are no more pages.
                    if (!loadingMore && nextPageToken != null && lastVisible >= videos.size - 2) {
                        val token = nextPageToken
                        if (token != null) {
                            loadingMore = true
                            // The search runs on the IO dispatcher inside loadMoreVideos; the list
                            // changes after it returns, on this scope's dispatcher.
                            host.scope.launch {
                                loadMoreVideos(token)
                            }
                        }
                    }
                }
            }
        })

        val btnShowList = overlayView.findViewById<ImageView>(R.id.btnShowList)
        if (btnShowList != null) {
            btnShowList.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Toggles the list between shown and gone.
                    if (videoListContainer!!.visibility == View.VISIBLE) {
                        videoListContainer!!.visibility = View.GONE
                    } else {
                        videoListContainer!!.visibility = View.VISIBLE
                    }
                }
            })
        }

// --- Seekbar + Time ---
        val seekBar = overlayView.findViewById<SeekBar>(R.id.seekBar)
        val currentTimeText = overlayView.findViewById<TextView>(R.id.currentTimeText)
        val totalTimeText = overlayView.findViewById<TextView>(R.id.totalTimeText)

// bind seekbar change
        var isUserSeeking = false

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Progress is in seconds, because onUpdateProgress sets max to the duration in
            // seconds. Only user drags update the label here: 3725 gives 1:02:05 and 125 gives
            // 02:05.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    val totalSeconds = progress.coerceAtLeast(0)
                    val hours = totalSeconds / 3600
                    val minutes = totalSeconds % 3600 / 60
                    val seconds = totalSeconds % 60
                    val time = if (hours > 0) {
                        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                    } else {
                        String.format(Locale.US, "%02d:%02d", minutes, seconds)
                    }
                    currentTimeText.text = time
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isUserSeeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isUserSeeking = false
                // seek to position
                val pos = seekBar?.progress ?: 0
                webView.evaluateJavascript(
                    "seekTo($pos)",
                    StringValueCallback() as android.webkit.ValueCallback<String>
                )
            }
        })


        // From here on webView is initialised; the seek listener above reads it only when the user
        // lets go, after this point.
        webView = overlayView.findViewById(R.id.webView)
        val settings: WebSettings = webView.getSettings()
        // JavaScript runs the IFrame API page. Lifting the user-gesture requirement lets the
        // onReady handler start playback on its own.
        settings.setJavaScriptEnabled(true)
        settings.setDomStorageEnabled(true)
        settings.setMediaPlaybackRequiresUserGesture(false)
        settings.setLoadWithOverviewMode(true)
        settings.setUseWideViewPort(true)
        settings.setJavaScriptCanOpenWindowsAutomatically(true)
        // Reports a desktop Chrome user agent to every page this WebView loads.
        settings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0 Safari/537.36")

        (webView.getSettings()).setSupportZoom(true)
        webView.isFocusable = true
        webView.isFocusableInTouchMode = true
        webView.requestFocus(View.FOCUS_DOWN)

        val imm = webView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(webView, InputMethodManager.SHOW_IMPLICIT)
        webView.setOnTouchListener(FocusOnTouchListener())
        // Returning false lets the WebView load every navigation itself instead of handing it to
        // another app.
        webView.setWebViewClient(object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return false
            }
        })

        // Cookies, including third-party ones, are accepted for pages in this WebView.
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(webView, true)
        CookieSyncManager.createInstance(webView.getContext())
        CookieSyncManager.getInstance().startSync()
        webView.setBackgroundColor(Color.BLACK)

        webView.setWebChromeClient(object : WebChromeClient() {
            // Since pages may open windows, each request gets a fresh WebView shown in a Dialog.
            // Handing it back through the WebViewTransport message and sending that message
            // completes the open. The new WebView reuses this client, so windows it opens are
            // handled the same way.
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                val tmp = WebView(view?.context!!)
                tmp.settings.javaScriptEnabled = true
                tmp.settings.domStorageEnabled = true
                val dialog = Dialog(view!!.context)
                dialog.setContentView(tmp)
                dialog.show()
                tmp.webChromeClient = this
                val transport = resultMsg?.obj as WebView.WebViewTransport
                transport.webView = tmp
                resultMsg!!.sendToTarget()
                return true
            }
        })

        webView.setOnFocusChangeListener(WebViewFocusListener())
        // Bridge object exposed to the page. WebView calls these methods on its own background
        // thread, so view changes are posted to mainHandler, and isPlaying is volatile for its
        // UI-thread reader.
        val jsInterface = object {
            @JavascriptInterface
            fun onPlayerReady() {
                Log.d("OnlineMusic", "youtube player ready")
            }

            @JavascriptInterface
            fun onVideoPlaying() {
                isPlaying = true
                mainHandler.post { btnPlayPause.setImageResource(android.R.drawable.ic_media_pause) }
            }

            @JavascriptInterface
            fun onVideoPaused() {
                isPlaying = false
                mainHandler.post { btnPlayPause.setImageResource(android.R.drawable.ic_media_play) }
            }

            /** At the end of a video the next one plays, as the next button does. */
            @JavascriptInterface
            fun onVideoEnded() {
                // Marks playback as paused first, so the button icon resets before the next video
                // starts.
                onVideoPaused()
                mainHandler.post { btnNext.performClick() }
            }

            /** Seconds from the page, once a second while playing; ignored while the user drags. */
            @JavascriptInterface
            fun onUpdateProgress(time: Double, duration: Double) {
                // Example: time 65.7 and duration 200.2 set max to 200 and progress to 65, with
                // labels 01:05 and 03:20.
                mainHandler.post {
                    if (isUserSeeking) return@post
                    seekBar.max = duration.toInt().coerceAtLeast(0)
                    seekBar.progress = time.toInt().coerceAtLeast(0)
                    currentTimeText.text = formatTime(time.toInt())
                    totalTimeText.text = formatTime(duration.toInt())
                }
            }

            // Uses the same format as the drag label: hours appear only from 3600 seconds, and
            // negative values show as 00:00.
            private fun formatTime(seconds: Int): String {
                val total = seconds.coerceAtLeast(0)
                return if (total >= 3600) {
                    String.format(Locale.US, "%d:%02d:%02d", total / 3600, total % 3600 / 60, total % 60)
                } else {
                    String.format(Locale.US, "%02d:%02d", total / 60, total % 60)
                }
            }
        }
        // Registered under the name the page calls. WebView applies interfaces from the next page
        // load, so this must come before the first loadVideo below.
        webView.addJavascriptInterface(jsInterface, "Android")

        // --- Button listeners ---

        btnPrev.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Wraps to the last video from index 0, then reloads the page and the title,
                // channel and thumbnail. With no videos loaded there is nothing to move to.
                if (videos.isEmpty()) return
                currentIndex = if (currentIndex > 0) currentIndex - 1 else videos.size - 1
                loadVideo(videos.get(currentIndex))
                val info = videos.get(currentIndex)
                bindVideoInfo(info, overlayView)
            }
        })
        btnNext.setOnClickListener(object : View.OnClickListener {
            // Same wrap as next in controlYoutubePlayer, but without the clamp: the last index
            // goes to 0. onVideoEnded also triggers this through performClick.
            override fun onClick(v: View?) {
                if (videos.isEmpty()) return
                currentIndex = if (currentIndex < videos.size - 1) currentIndex + 1 else 0
                loadVideo(videos.get(currentIndex))
                val info = videos.get(currentIndex)
                bindVideoInfo(info, overlayView)
            }
        })

        // Toggles through the page; the icon follows the page's playing/paused events.
        btnPlayPause.setOnClickListener { controlYoutubePlayer(if (isPlaying) 2 else 3) }

        // If playVideos already stored results before the window existed, the current video loads
        // here; this is the load that playVideos skipped.
        if (!videos.isEmpty()) {
            loadVideo(videos.get(currentIndex))
            val info = videos.get(currentIndex)
            bindVideoInfo(info, overlayView)
        }

        overlayView.findViewById<ImageView>(R.id.btnOpenYoutube).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Reads the current video only while the index lies inside the list.
                if (currentIndex < videos.size) {
                    // The page reports the current second; the callback opens the video there.
                    webView.evaluateJavascript("player.getCurrentTime();", YoutubeSeekCallback(this@YoutubeOverlayController, videos.get(currentIndex).videoId))
                }
            }
        })
        overlayView.findViewById<ImageView>(R.id.btnClose).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Only hides the view; the window stays added, so showYoutubeOverlay can reveal it
                // again.
                mainHandler.post {
                    overlayView.visibility = View.GONE
                }
            }
        })

        // drag / resize state shared with the touch listener
        val initialX = Ref.IntRef()
        val initialY = Ref.IntRef()
        val initialWidth = Ref.IntRef()
        val initialHeight = Ref.IntRef()
        val initialTouchX = Ref.FloatRef()
        val initialTouchY = Ref.FloatRef()
        val isResizeMode = Ref.BooleanRef()
        // The Ref cells are mutable holders shared with YoutubeDragListener, which receives them
        // along with params and the two fifth-of-screen sizes.
        overlayView.setOnTouchListener(YoutubeDragListener(this, isResizeMode, initialWidth, params, initialHeight, initialTouchX, initialTouchY, initialX, initialY, screenWidth / 5, screenHeight / 5))
        val sharedPreferences = service.getAppContext().getSharedPreferences("overlay_prefs", Context.MODE_PRIVATE)

        // Saved position and size from overlay_prefs override the defaults; with no saved values,
        // the window opens at (100, 100) with the computed size.
        params.x = sharedPreferences.getInt("pos_x", 100)
        params.y = sharedPreferences.getInt("pos_y", 100)
        params.width = sharedPreferences.getInt("width", mdWidth)
        params.height = sharedPreferences.getInt("height", mdHeight)

        // Adding the view makes the window appear, and overlayShown records that it is shown.
        service.getWindowManager().addView(overlayView, params)
        overlayShown = true
    }

    /**
     * Each field is optional: any view missing from the given layout is skipped. The thumbnail
     * loads through Glide with the service's app context.
     */
    private fun bindVideoInfo(video: VideoInfo, view: View) {
        val title = view.findViewById<TextView>(R.id.videoTitle)
        if (title != null) title.text = video.title

        val channel = view.findViewById<TextView>(R.id.channelName)
        if (channel != null) channel.text = (video.channelTitle)

        val thumbnail = view.findViewById<ImageView>(R.id.videoThumbnail)
        if (thumbnail != null) {
            Glide.with((host as OverlayService).getAppContext()).load(video.thumbnailUrl).into(thumbnail)
        }
    }

    /**
     * Fetches the first page (null token) on the IO dispatcher, then replaces the list, refreshes
     * the adapter and stores the token for the scroll loader. It leaves currentIndex and
     * searchQuery unchanged.
     */
    private suspend fun loadInitialVideos(query: String) {
        val result = withContext(Dispatchers.IO) {
            Youtube((host as OverlayService).getAppContext()).searchVideos(query, null)
        }

        val newVideos = result.first
        val token = result.second

        videos.clear()
        videos.addAll(newVideos)
        if (::videoListAdapter.isInitialized) {
            videoListAdapter.notifyDataSetChanged()
        }
        nextPageToken = token
        loadingMore = false
    }

    private suspend fun loadMoreVideos(token: String) {
        val result = withContext(Dispatchers.IO) {
            Youtube((host as OverlayService).getAppContext()).searchVideos(searchQuery, token)
        }
        val newVideos = result.first
        val nextToken = result.second

        // Appends a page for the stored searchQuery: with 20 videos and 10 new ones, rows 20 to 29
        // are reported as inserted.
        val lastIndex = videos.size
        videos.addAll(newVideos)
        if (::videoListAdapter.isInitialized) {
            videoListAdapter.notifyItemRangeInserted(lastIndex, newVideos.size)
        }
        // A null nextToken ends paging, and clearing loadingMore lets the scroll listener fire
        // again.
        nextPageToken = nextToken
        loadingMore = false
    }
}
