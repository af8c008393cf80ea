package vn.ixlavel.myassistant

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.ensureActive

import vn.ixlavel.myassistant.MapAppResolver.ResolvedTarget
import vn.ixlavel.myassistant.data.repository.AddressRepository
import vn.ixlavel.myassistant.music.MusicPlaybackCoordinator
import vn.ixlavel.myassistant.music.MusicSource
import vn.ixlavel.myassistant.music.spotify.SpotifyMusicCoordinator
import vn.ixlavel.myassistant.music.spotify.SpotifySearchItem
import vn.ixlavel.myassistant.phone.PhoneCallParser
import vn.ixlavel.myassistant.phone.PhoneCallPrefixes

class CommandProcessor(private val context: Context) {
    /**
     * The in-flight music search; searchAndPlayMusicOnDevice cancels it before launching the next
     * one.
     */
    private var musicSearchJob: Job? = null
    /**
     * When set, it receives the pending Spotify choice list; when null, the prompt is spoken and
     * the first item is played automatically.
     */
    var onSpotifyChoiceNeeded: ((SpotifyMusicCoordinator.PendingChoice) -> Unit)? = null
    /**
     * When set, it receives the item and its announcement; when null, the announcement is spoken
     * and the item is played once speech finishes.
     */
    var onSpotifyReadyToPlay: ((SpotifySearchItem, String) -> Unit)? = null
    private val musicCollector: MusicCollector = MusicCollector(context)
    val musicPlaybackCoordinator = MusicPlaybackCoordinator(context, musicCollector)
    private val addressRepository = AddressRepository.getInstance(context)
    /**
     * Set to true by extractAddress when the spoken name matches a stored address, and read by
     * openMap and openNavigation to skip prefs.addUnnamedAddress. It carries over between
     * commands, so processKnownCommand must reset it before extracting a new address.
     */
    private var isExistsAddress = false
    private val prefs = AppPreferences(context.applicationContext)
    private val voiceCommands = LocalizedVoiceCommands(context)
    private val phoneCallPrefixes = PhoneCallPrefixes.from(context)
    /**
     * Only the keys are used here: extractAddress strips the keys that do not start with "google"
     * from addresses, and isVietmapKeyword matches the keys that contain "viet".
     */
    private val mapApps: Map<String, String> = mapOf(
        "google map" to "com.google.android.apps.maps",
        "google maps" to "com.google.android.apps.maps",
        "vietmap" to "vn.vietmap.live",
        "viet map" to "vn.vietmap.live",
        "vietmaps" to "vn.vietmap.live",
        "viet maps" to "vn.vietmap.live",
    )
    /**
     * Only the keys are read, and only to strip spoken music app names out of a navigation
     * address.
     */
    private val musicApps: Map<String, String> = mapOf(
        "youtube" to "com.google.android.youtube",
        "zing mp3" to "com.zing.mp3",
        "spotify" to "com.spotify.music",
    )

    /**
     * Starts OverlayService as a foreground service, passing the command as CHANGE_LAYOUT and a
     * fixed LAYOUT_TYPE of "1".
     */
    private fun doServiceCommand(command: String) {
        val serviceIntent = Intent(context, OverlayService::class.java)
        serviceIntent.putExtra("CHANGE_LAYOUT", command)
        serviceIntent.putExtra("LAYOUT_TYPE", "1")
        context.startForegroundService(serviceIntent)
    }

    /**
     * Returns the destination text after navCommand, with any app hint removed. For example, with
     * navCommand P, the input "P ben thanh bằng waze" becomes "ben thanh bằng waze", and the cut
     * at 'bằng' leaves "ben thanh".
     */
    private fun extractAddress(command: String, navCommand: String): String {
        // Lấy phần địa chỉ sau từ khóa dẫn đường
        var address = command.substringAfter(navCommand).trim()
        
        // Tìm và xử lý các từ khóa 'bằng', 'trên' trong phần địa chỉ
        var appMarker = "bằng"
        // 'bằng' wins when present; 'trên' is looked for only when 'bằng' is absent, and
        // everything from the marker onward is dropped.
        var index = address.trim().indexOf(appMarker)
        
        if (index >= 0) {
            // Nếu tìm thấy từ khóa 'bằng', cắt bỏ phần sau nó
            address = address.trim().substring(0, index).trim()
        } else {
            // Nếu không tìm thấy 'bằng', thử tìm từ khóa 'trên'
            appMarker = "trên"
            index = address.indexOf(appMarker)
            if (index >= 0) {
                // Nếu tìm thấy từ khóa 'trên', cắt bỏ phần sau nó
                address = address.substring(0, index).trim()
            }
        }

        // Loại bỏ các từ khóa Google Maps
        val keywords = NavigationProviderParser.GOOGLE_MAPS_KEYWORDS
        val keywordSize = keywords.size

        // Each Google Maps keyword is applied as a regex pattern, not as literal text, and the
        // result is re-trimmed after each removal.
        for (i in 0 until keywordSize) {
            address = address.replace(Regex(keywords[i]), "").trim()
        }

        // Loại bỏ các từ khóa của các ứng dụng bản đồ khác
        val mapAppKeys = mapApps.keys
        // Google names are skipped here because the regex keywords above already remove them; the
        // other map names are removed as plain substrings.
        for (app in mapAppKeys) {
            if (!app.startsWith("google")) {
                address = address.replace(app, "").trim()
            }
        }

        // Loại bỏ các từ khóa của media (Youtube, Zing MP3...)
        val musicAppKeys = musicApps.keys
        for (app in musicAppKeys) {
            address = address.replace(app, "").trim()
        }

        
        // The repository lookup runs only on a non-empty address and blocks the calling thread
        // until it returns. On a match, the stored address replaces the spoken name and
        // isExistsAddress is set.
        if (address != "") {
            // kiểm tra địa chỉ có trong db, thì cho vào url
            val addressInfo = runBlocking { addressRepository.findByNameIgnoreCase(address) }
            if (addressInfo != null) {
                address = addressInfo.address
                isExistsAddress = true
            }
        }
        
        return address
    }

    /**
     * Opens navigation or a search for the address in Google Maps when that package is requested,
     * and otherwise in a geo-capable app. Success and failure are recorded differently in the two
     * branches.
     */
    private fun openMap(address: String, app: String) {
        Logger.logMessage("AssistantServiceX", "-----openMap, $app, $address")

        // Tạo intent và thiết lập các thuộc tính
        val intent: Intent
        // The Google branch uses a google.navigation URI with mode=d and an explicit MapsActivity
        // class. resolveActivity is checked first, so a missing app is only logged and no
        // exception is thrown.
        if (app == "com.google.android.apps.maps") {
            val gmmIntentUri = Uri.parse("google.navigation:q=" + Uri.encode(address) + "&mode=d")
            intent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.setClassName(app, "com.google.android.maps.MapsActivity")

            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)

                // Only addresses that were not replaced from the repository are saved as unnamed.
                if (!isExistsAddress) {
                    prefs.addUnnamedAddress(address)
                }
                recordSearchHistory("gmap", true)
            } else {
                Logger.logMessage("AssistantServiceX", "-----Không có app, $app")
            }
        } else {
            // This branch does not use the app parameter. If findInstalledVietmap returns a
            // package, the geo:0,0?q= intent is pinned to it; otherwise any app that handles geo
            // URIs may resolve it.
            var app: String? = MapAppResolver.findInstalledVietmap(context)
            val gmmIntentUri = Uri.parse("geo:0,0?q=${Uri.encode(address)}")
            intent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (app != null) {
                intent.setPackage(app)
            }

            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
                if (!isExistsAddress) {
                    prefs.addUnnamedAddress(address)
                }
                recordSearchHistory("vmap", true)
            } else {
                Logger.logMessage("AssistantServiceX", "-----Không có app Vietmap, pkg=$app")
            }
        }
    }

    private fun normalizeVoice(command: String): String =
        VoiceCommandParser.normalizeCommandText(command, voiceCommands.sttFillers)

    /**
     * Exact match on normalized text against the help and open-app command lists.
     */
    private fun isOtherCommand(command: String): Boolean {
        val normalized = normalizeVoice(command)
        return normalized in voiceCommands.helpCommands ||
            normalized in voiceCommands.openAppCommands
    }

    /**
     * True for any open-map phrase, or for text that starts with any navigation prefix.
     */
    private fun isMapCommand(command: String): Boolean {
        val normalized = normalizeVoice(command)
        return voiceCommands.isOpenMapCommand(normalized) ||
            voiceCommands.navPrefixes.any { normalized.startsWith(it) }
    }

    /**
     * Compares the text as given, without normalizing it; classifyCommand passes text it has
     * already normalized.
     */
    private fun isMusicControlCommand(command: String): Boolean =
        voiceCommands.matchesMusicStop(command) ||
            command in voiceCommands.musicResumeCommands ||
            command in voiceCommands.musicNextCommands ||
            command in voiceCommands.musicPreviousCommands

    /** A music control command as a YouTube player code: 1 previous, 2 pause, 3 play, 4 next. */
    fun youtubeControlCode(commandStr: String): Int {
        // Any text that is not stop, resume or next maps to 1, including text that is not a music
        // command at all.
        val command = normalizeVoice(commandStr)
        return when {
            voiceCommands.matchesMusicStop(command) -> 2
            command in voiceCommands.musicResumeCommands -> 3
            command in voiceCommands.musicNextCommands -> 4
            else -> 1
        }
    }

    /**
     * Xử lý lệnh bản đồ, điều hướng, điều khiển app.
     * @return true nếu đã xử lý xong lệnh
     */
    private fun processKnownCommand(commandStr: String): Boolean {
        // Every branch counts as handled except a command with no matching navigation prefix.
        var handled = true
        // Reset before extractAddress may set the flag, so an earlier command's match cannot stop
        // this address from being saved.
        isExistsAddress = false
        val commandClean = normalizeVoice(commandStr)
        Logger.logMessage("MyService", "processCommand=$commandClean")

        // The first matching branch wins, so the music control lists are checked before the help,
        // app and map commands.
        if (voiceCommands.matchesMusicStop(commandClean)) {
            MyPlayer.getInstance(context).pause()
        } else if (commandClean in voiceCommands.musicResumeCommands) {
            val player = MyPlayer.getInstance(context)
            // Resume works by setting playWhenReady directly on the wrapped player and then
            // refreshing the notification.
            player.player.playWhenReady = true
            player.showNotification()
        } else if (commandClean in voiceCommands.musicNextCommands) {
            MyPlayer.getInstance(context).skipToNext()
        } else if (commandClean in voiceCommands.musicPreviousCommands) {
            MyPlayer.getInstance(context).skipToPrevious()
        } else if (commandClean in voiceCommands.helpCommands) {
            doServiceCommand("HUONG_DAN")
        } else if (commandClean in voiceCommands.openAppCommands) {
            doServiceCommand("MO_DANGHE")
        } else if (voiceCommands.isOpenMapCommand(commandClean)) {
            if (commandClean in voiceCommands.openMapExactCommands) {
                openDefaultMapApp()
            } else if (commandClean.startsWith(voiceCommands.openMapPrefix)) {
                // The rest of the command after openMapPrefix names the app;
                // resolveMapAppFromSuffix turns it into a launch target.
                val app = commandClean.substringAfter(voiceCommands.openMapPrefix).trim()
                launchResolvedMapApp(resolveMapAppFromSuffix(app))
            } else if (commandClean in voiceCommands.openGoogleMapsCommands) {
                // savedDefaultPackage is null, so the user's stored default map app does not
                // affect this explicit Google Maps request.
                launchResolvedMapApp(
                    MapAppResolver.resolveTarget(
                        NavigationProvider.GOOGLE_MAPS,
                        context,
                        savedDefaultPackage = null,
                    ),
                )
            } else if (commandClean in voiceCommands.openVietmapCommands) {
                launchResolvedMapApp(resolveVietmapTarget())
            }
        } else {
            // The first prefix in navPrefixes order that matches is used. The provider is parsed
            // from the whole command, so an app hint that extractAddress removed still selects the
            // app.
            val navCommand = voiceCommands.navPrefixes.find { commandClean.startsWith(it) }
            if (navCommand != null) {
                val address = extractAddress(commandClean, navCommand)
                val provider = NavigationProviderParser.parse(commandClean)
                openNavigation(address, provider)
            } else {
                handled = false
            }
        }

        return handled
    }

    /**
     * The music search runs with no callback, so its results are spoken or played directly.
     */
    fun processCommand(commandStr: String) {
        if (processKnownCommand(commandStr)) return
        val commandClean = normalizeVoice(commandStr)
        MusicSearchLog.logCommand(commandStr, commandClean)
        searchAndPlayMusicOnDevice(commandClean, commandStr, null)
    }

    /** Tìm và phát nhạc theo lệnh, báo kết quả qua onComplete. */
    fun processMusicSearch(commandStr: String, onComplete: (Boolean, String?) -> Unit) {
        // Unlike processCommand, this skips the known-command checks and always runs a music
        // search.
        val commandClean = normalizeVoice(commandStr)
        MusicSearchLog.logCommand(commandStr, commandClean)
        searchAndPlayMusicOnDevice(commandClean, commandStr, onComplete)
    }

    /** Phân loại lệnh thoại. */
    fun classifyCommand(commandStr: String): VoiceCommandCategory {
        val commandClean = normalizeVoice(commandStr)
        // Call detection runs first, so a call phrase is never classified as music or map.
        if (PhoneCallParser.parse(commandClean, phoneCallPrefixes) != null) {
            return VoiceCommandCategory.CALL
        }
        // Categories are tried in order: direct music control, then map, then other, and any
        // remaining text is treated as a music search.
        return when {
            isMusicControlCommand(commandClean) -> VoiceCommandCategory.MUSIC_DIRECT
            isMapCommand(commandClean) -> VoiceCommandCategory.MAP
            isOtherCommand(commandClean) -> VoiceCommandCategory.OTHER
            else -> VoiceCommandCategory.MUSIC_SEARCH
        }
    }

    /**
     * If openMapApp returns false, the store page for the target's package is opened; for None
     * there is no package, so the failure is only logged.
     */
    private fun launchResolvedMapApp(target: ResolvedTarget) {
        if (NavigationLauncher.openMapApp(context, target)) return
        when (target) {
            ResolvedTarget.GoogleMaps ->
                NavigationLauncher.openPlayStore(context, "com.google.android.apps.maps")
            ResolvedTarget.Waze ->
                NavigationLauncher.openPlayStore(context, "com.waze")
            is ResolvedTarget.Alternative ->
                NavigationLauncher.openPlayStore(context, target.packageName)
            ResolvedTarget.None -> {
                Logger.logMessage("AssistantServiceX", "-----Không có app bản đồ để mở")
            }
        }
    }

    private fun openDefaultMapApp() {
        // A non-blank GlobalData.mapDefault overrides the MAP_DEFAULT preference.
        val secondary = GlobalData.mapDefault
        val savedDefault = secondary.ifBlank {
            prefs.preferences.getString("MAP_DEFAULT", "").toString()
        }
        // WAZE is passed as the provider, together with the saved default, for MapAppResolver to
        // choose from.
        launchResolvedMapApp(
            MapAppResolver.resolveTarget(
                NavigationProvider.WAZE,
                context,
                savedDefault,
            ),
        )
    }

    private fun openNavigation(address: String, provider: NavigationProvider) {
        val secondary = GlobalData.mapDefault
        // A non-blank GlobalData.mapDefault takes priority over the saved MAP_DEFAULT
        // preference.
        val savedDefault = secondary.ifBlank {
            prefs.preferences.getString("MAP_DEFAULT", "").toString()
        }
        val target = MapAppResolver.resolveTarget(provider, context, savedDefault)
        when (target) {
            ResolvedTarget.GoogleMaps ->
                openMap(address, "com.google.android.apps.maps")
            ResolvedTarget.Waze -> {
                // Unlike openMap, this branch starts the activity directly and catches
                // ActivityNotFoundException; the result is recorded as a navigation result rather
                // than as search history.
                val uri = Uri.parse("waze://?q=" + Uri.encode(address) + "&navigate=yes")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.setPackage("com.waze")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    context.startActivity(intent)
                    if (!isExistsAddress) {
                        prefs.addUnnamedAddress(address)
                    }
                    NavigationLauncher.recordNavigationResult(prefs, "waze", true)
                } catch (e: ActivityNotFoundException) {
                    NavigationLauncher.recordNavigationResult(prefs, "waze", false)
                }
            }
            is ResolvedTarget.Alternative -> {
                // The launch is first pinned to the resolved package; if no activity is found, it
                // is retried unpinned.
                val packageName = target.packageName
                val uri = Uri.parse("geo:0,0?q=" + Uri.encode(address))
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.setPackage(packageName)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    context.startActivity(intent)
                    if (!isExistsAddress) {
                        prefs.addUnnamedAddress(address)
                    }
                    NavigationLauncher.recordNavigationResult(prefs, packageName, true)
                } catch (e: ActivityNotFoundException) {
                    // Thử lại không chỉ định package
                    val fallbackIntent = Intent(Intent.ACTION_VIEW, uri)
                    // The fallback has no package, so any app that handles geo URIs may open it,
                    // but the result is still recorded under the original packageName.
                    fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        context.startActivity(fallbackIntent)
                        if (!isExistsAddress) {
                            prefs.addUnnamedAddress(address)
                        }
                        NavigationLauncher.recordNavigationResult(prefs, packageName, true)
                    } catch (e1: ActivityNotFoundException) {
                        NavigationLauncher.recordNavigationResult(prefs, packageName, false)
                    }
                }
            }
            // The when on provider has no else branch, so it compiles only while these two values
            // cover NavigationProvider.
            ResolvedTarget.None ->
                NavigationLauncher.openPlayStore(
                    context,
                    when (provider) {
                        NavigationProvider.GOOGLE_MAPS -> "com.google.android.apps.maps"
                        NavigationProvider.WAZE -> "com.waze"
                    },
                )
        }
    }

    /**
     * Checks are made in order: a Vietmap keyword, a Google Maps parse of the original text,
     * "waze" in the text, then an installed map app by name, then MapAppResolver.resolveFallback.
     */
    private fun resolveMapAppFromSuffix(app: String): ResolvedTarget {
        val lower = app.lowercase()
        if (isVietmapKeyword(lower)) {
            return resolveVietmapTarget()
        }
        val parsed = NavigationProviderParser.parse(app)
        if (parsed == NavigationProvider.GOOGLE_MAPS) {
            return MapAppResolver.resolveTarget(NavigationProvider.GOOGLE_MAPS, context, null)
        }
        if (lower.contains("waze")) {
            return MapAppResolver.targetForPackage("com.waze")
        }
        val installed = MapAppResolver.getInstalledMapApps(context)
        // Match by substring, so "mở bản đồ X" finds any installed app whose lowercased display
        // name or package name appears in the text.
        val alternative = installed.find { info ->
            lower.contains(info.displayName.lowercase()) ||
                lower.contains(info.packageName.lowercase())
        }
        if (alternative != null) {
            return ResolvedTarget.Alternative(alternative.packageName)
        }
        return MapAppResolver.resolveFallback(context)
    }

    /**
     * Returns None when no matching package is installed, which makes launchResolvedMapApp only
     * log.
     */
    private fun resolveVietmapTarget(): ResolvedTarget {
        val pkg = MapAppResolver.findInstalledVietmap(context)
        return if (pkg != null) {
            ResolvedTarget.Alternative(pkg)
        } else {
            ResolvedTarget.None
        }
    }

    /**
     * Only mapApps keys that contain "viet" count. For example, "vietmap nhé" contains the key
     * "vietmap" and returns true.
     */
    private fun isVietmapKeyword(lower: String): Boolean {
        return mapApps.keys.any { key -> key.contains("viet") && lower.contains(key) }
    }

    /**
     * Stamps the entry with the current local time in yyyy-MM-dd HH:mm:ss format, using the shared
     * formatter.
     */
    fun recordSearchHistory(searchType: String, isSuccess: Boolean) {
        val timestamp = searchTimestampFormat.format(Date())
        AppPreferences.saveSearchHistory(
            prefs = prefs,
            searchType = searchType,
            isSuccess = isSuccess,
            signupTime = timestamp,
        )
    }

    /** Plays the Spotify item chosen from [outcome]'s list and reports (success, text) to [onPlay]. */
    fun onSpotifyChoiceSelected(
        choice: SpotifySearchItem,
        onPlay: (Any?, Any?) -> Any?,
        outcome: MusicPlaybackCoordinator.Outcome.SpotifyNeedChoice,
    ): Job = MyApp.applicationScope.launch {
        // On failure, [onPlay] receives the original choice prompt, not an error message from the
        // coordinator.
        val r = musicPlaybackCoordinator.playSpotifyChoice(choice)
        if (r is MusicPlaybackCoordinator.Outcome.Playing) {
            recordSearchHistory("sp", true)
            onPlay(true, r.announcement)
        } else {
            recordSearchHistory("sp", false)
            onPlay(false, outcome.pending.prompt)
        }
    }

    private fun searchAndPlayMusicOnDevice(
        query: String,
        rawCommand: String,
        endCallback: ((Boolean, String?) -> Unit)?
    ) {
        val appContext = context.applicationContext
        // The keyword config is reloaded from the raw resource on every search.
        val voiceCmd = loadKeywordConfig(appContext, R.raw.keyword)
        val parsed = VoiceCommandParser.parse(query, voiceCmd)
        // The command is parsed twice: the normalized text drives the search, and the raw text is
        // passed as resolveParsed.
        val rawParsed = VoiceCommandParser.parse(rawCommand, voiceCmd)
        MusicSearchLog.logParsed(parsed)

        musicSearchJob?.cancel()
        // Bumping the generation marks any earlier search as stale, even if that search ignores
        // cancellation.
        val generation = musicPlaybackCoordinator.generation.incrementAndGet()

        musicSearchJob = MyApp.applicationScope.launch {
            try {
                // The source detected here also sets the history code reported for a successful
                // play.
                val source = MusicPlaybackCoordinator.detectSource(parsed, rawCommand)
                val outcome = musicPlaybackCoordinator.searchAndPlay(
                    query = query,
                    spokenSubject = rawCommand,
                    parsed = parsed,
                    resolveParsed = rawParsed,
                    config = voiceCmd,
                    preferredSource = source,
                    generationId = generation,
                )
                // ensureActive throws CancellationException if this job was cancelled while
                // searching; the catch below handles it. The generation check then drops results
                // from a search overtaken by a newer one.
                ensureActive()
                if (!musicPlaybackCoordinator.isCurrentGeneration(generation)) {
                    Log.d(TAG, "Bỏ qua kết quả nhạc stale gen=$generation")
                    return@launch
                }
                when (outcome) {
                    is MusicPlaybackCoordinator.Outcome.Playing -> {
                        // YOUTUBE records "om", SPOTIFY records "sp", and every other source
                        // records "m".
                        val sourceCode = when (source) {
                            MusicSource.YOUTUBE -> "om"
                            MusicSource.SPOTIFY -> "sp"
                            else -> "m"
                        }
                        recordSearchHistory(sourceCode, true)
                        // With a callback, the caller handles the announcement. Without one,
                        // skipToNext is posted to MyPlayer and the announcement is spoken.
                        if (endCallback != null) {
                            endCallback(true, outcome.announcement)
                        } else {
                            val player = MyPlayer.getInstance(context)
                            MyPlayer.post {
                                player.skipToNext()
                            }
                            Speech.getInstance(appContext).speak(outcome.announcement)
                        }
                    }
                    is MusicPlaybackCoordinator.Outcome.SpotifyNeedChoice -> {
                        // Read once into a local so the null check and the call use the same
                        // handler.
                        val choicesHandler = onSpotifyChoiceNeeded
                        if (choicesHandler != null) {
                            choicesHandler(outcome.pending)
                        } else {
                            // With no handler, the prompt is spoken and the first item is played
                            // after speech ends; an empty list reports failure with the prompt.
                            val first = outcome.pending.items.firstOrNull()
                            if (first != null) {
                                Speech.getInstance(appContext).speak(
                                    outcome.pending.prompt,
                                    true,
                                    true,
                                    onDone = {
                                        MyApp.applicationScope.launch {
                                            val r = musicPlaybackCoordinator.playSpotifyChoice(first)
                                            if (r is MusicPlaybackCoordinator.Outcome.Playing) {
                                                recordSearchHistory("sp", true)
                                                endCallback?.invoke(true, r.announcement)
                                            } else {
                                                recordSearchHistory("sp", false)
                                                endCallback?.invoke(false, outcome.pending.prompt)
                                            }
                                        }
                                    },
                                )
                            } else {
                                endCallback?.invoke(false, outcome.pending.prompt)
                            }
                        }
                    }
                    is MusicPlaybackCoordinator.Outcome.SpotifyReadyToPlay -> {
                        // When a handler is set it takes over completely, so no history is
                        // recorded and endCallback is not called here.
                        val readyHandler = onSpotifyReadyToPlay
                        if (readyHandler != null) {
                            readyHandler(outcome.item, outcome.announcement)
                        } else {
                            Speech.getInstance(appContext).speak(
                                outcome.announcement,
                                true,
                                true,
                                onDone = {
                                    MyApp.applicationScope.launch {
                                        val r = musicPlaybackCoordinator.playSpotifyChoice(outcome.item)
                                        if (r is MusicPlaybackCoordinator.Outcome.Playing) {
                                            recordSearchHistory("sp", true)
                                            // Success reports null text, because the announcement
                                            // was already spoken before playback.
                                            endCallback?.invoke(true, null)
                                        } else {
                                            recordSearchHistory("sp", false)
                                            // A message is passed only when the outcome is an
                                            // Error; any other failure reports null.
                                            endCallback?.invoke(false, (r as? MusicPlaybackCoordinator.Outcome.Error)?.message)
                                        }
                                    }
                                },
                            )
                        }
                    }
                    is MusicPlaybackCoordinator.Outcome.NeedGoogleLogin -> {
                        // No search history is recorded for this outcome, and the callback gets no
                        // message.
                        endCallback?.invoke(false, null)
                    }
                    is MusicPlaybackCoordinator.Outcome.NotFound -> {
                        // NotFound and Error are both recorded under "m", whichever source was
                        // searched.
                        recordSearchHistory("m", false)
                        if (endCallback != null) {
                            endCallback(false, outcome.message)
                        } else {
                            Speech.getInstance(appContext).speak(outcome.message, true, true)
                        }
                    }
                    is MusicPlaybackCoordinator.Outcome.Error -> {
                        recordSearchHistory("m", false)
                        if (endCallback != null) {
                            endCallback(false, outcome.message)
                        } else {
                            Speech.getInstance(appContext).speak(outcome.message, true, true)
                        }
                    }
                    is MusicPlaybackCoordinator.Outcome.Superseded -> {
                        // The coordinator reported that a newer search replaced this one, so
                        // nothing is recorded, spoken or reported.
                        Log.d(TAG, "Music search superseded gen=$generation")
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is logged and not rethrown, so the job finishes without running any
                // outcome handling.
                Log.d(TAG, "Music search cancelled gen=$generation")
            }
        }
    }

    companion object {
        private const val TAG = "CommandProcessor"
        /**
         * A single formatter shared by every instance, using the default locale for the timestamps
         * in recordSearchHistory.
         */
        private val searchTimestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    }
}
