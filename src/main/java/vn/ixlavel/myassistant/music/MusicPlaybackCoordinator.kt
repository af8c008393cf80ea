/*
 * Plays a voice-requested song by trying music sources in order and reporting each result as an
 * Outcome. searchAndPlay picks the ordered source list and calls tryLocal, tryYoutube or
 * trySpotify for each one, stopping at the first result that is not NotFound. Each attempt
 * compares the generationId it was given with the shared generation counter before and after slow
 * searches, and returns Superseded once the two differ. Local and YouTube playback start through
 * intents sent to OverlayService. A Spotify search only hands back a pending choice or a ready
 * item, which the caller later plays through playSpotifyChoice. This class only reads generation,
 * so any code that changes it turns older searches into Superseded results.
 */
package vn.ixlavel.myassistant.music

import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.android.gms.auth.api.signin.GoogleSignIn

import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import vn.ixlavel.myassistant.KeywordConfig
import vn.ixlavel.myassistant.MusicCollector
import vn.ixlavel.myassistant.MyPlayer
import vn.ixlavel.myassistant.OverlayService
import vn.ixlavel.myassistant.ParsedVoiceCommand
import vn.ixlavel.myassistant.R
import vn.ixlavel.myassistant.SearchResult
import vn.ixlavel.myassistant.Speech
import vn.ixlavel.myassistant.VoiceCommandParser
import vn.ixlavel.myassistant.VoiceSearchMode
import vn.ixlavel.myassistant.Youtube
import vn.ixlavel.myassistant.music.spotify.SpotifyMusicCoordinator
import vn.ixlavel.myassistant.music.spotify.SpotifySearchItem

/**
 * Điều phối phát nhạc theo nguồn (local, YouTube, Spotify), thử lần lượt từng nguồn
 * và bỏ qua kết quả khi đã có lệnh nhạc mới hơn.
 */
class MusicPlaybackCoordinator(
    private val context: Context,
    private val musicCollector: MusicCollector,
) {
    /**
     * Every Spotify search and play call goes through this single instance, which is built from
     * the same context.
     */
    private val spotifyCoordinator = SpotifyMusicCoordinator(context)
    /**
     * Compared against the generationId passed into searchAndPlay; a search counts as stale as
     * soon as the value differs from the one captured when the search began.
     */
    val generation = AtomicLong(0L)

    /**
     * Result of a play attempt; searchAndPlay returns at once for any variant it lists for a
     * source, while NotFound only records its message and moves on to the next source.
     */
    sealed class Outcome {
        data class Playing(val announcement: String) : Outcome()
        data class NotFound(val message: String) : Outcome()
        // Holds Spotify's pending candidates so the caller can ask the user to pick one and then
        // pass it to playSpotifyChoice.
        data class SpotifyNeedChoice(val pending: SpotifyMusicCoordinator.PendingChoice) : Outcome()
        // Spotify found one item to play, but nothing is playing yet; the caller still has to call
        // playSpotifyChoice with it.
        data class SpotifyReadyToPlay(
            val item: SpotifySearchItem,
            val announcement: String,
        ) : Outcome()

        // A plain class whose equality depends only on its type: any two instances are equal and
        // share hash code 0.
        class NeedGoogleLogin : Outcome() {
            override fun equals(other: Any?): Boolean = this === other || other is NeedGoogleLogin

            override fun hashCode(): Int = 0

            override fun toString(): String = "NeedGoogleLogin(message=null)"
        }

        data class Error(val message: String) : Outcome()
        // Signals that a newer music command took over, so the caller should drop this result
        // without announcing anything.
        data object Superseded : Outcome()
    }

    /**
     * For example, gen 3 while generation now holds 4 gives false.
     */
    fun isCurrentGeneration(gen: Long) = gen == generation.get()

    /**
     * The app's own player is stopped first so it does not play over Spotify. A failure in that
     * stop is ignored and Spotify still starts. Unlike searchAndPlay, this method makes no
     * generation check.
     */
    suspend fun playSpotifyChoice(item: SpotifySearchItem): Outcome {
        try {
            MyPlayer.getInstance(context).stop()
        } catch (_: Throwable) {
        }
        return when (val outcome = spotifyCoordinator.playItem(item)) {
            is SpotifyMusicCoordinator.PlayOutcome.Playing ->
                Outcome.Playing(outcome.announcement)
            is SpotifyMusicCoordinator.PlayOutcome.Error ->
                Outcome.Error(outcome.message)
        }
    }

    /**
     * query and spokenSubject feed only the local search, parsed builds the online queries, and
     * resolveParsed builds the subject and the not-found texts.
     */
    suspend fun searchAndPlay(
        query: String,
        spokenSubject: String,
        parsed: ParsedVoiceCommand,
        resolveParsed: ParsedVoiceCommand,
        config: KeywordConfig,
        preferredSource: MusicSource?,
        generationId: Long,
    ): Outcome {
        // A preferred source is used alone if the detector reports it available, or if it is
        // LOCAL, which is always accepted. An unavailable preferred source gives an empty list
        // instead of falling back to the others. With no preference, every source the resolver
        // reports is tried in the order it returns them.
        val sources =
            when {
                preferredSource != null &&
                    (MusicAppDetector.isSourceAvailable(context, preferredSource) ||
                        preferredSource == MusicSource.LOCAL) ->
                    listOf(preferredSource)
                preferredSource != null -> emptyList()
                else -> MusicSourceResolver.getAvailableSources(context)
            }

        // For example, a preferred YOUTUBE source that the detector reports unavailable ends here
        // with the no-sources message.
        if (sources.isEmpty()) {
            return Outcome.NotFound(context.getString(R.string.music_no_sources))
        }

        // Computed once and reused by the online-fallback notice and by the YouTube and Spotify
        // results.
        val subject = VoiceCommandParser.playingSubject(context, resolveParsed, config)
        // Each later NotFound overwrites this, so the message from the last failed source is the
        // one reported.
        var lastNotFound: String? = null
        // Keeps the "searching online" notice to at most one per search, however many sources
        // fail.
        var hasAnnouncedOnlineFallback = false

        for ((index, source) in sources.withIndex()) {
            // Throws CancellationException if the coroutine was cancelled, so a cancelled search
            // stops before it tries another source.
            currentCoroutineContext().ensureActive()
            if (!isCurrentGeneration(generationId)) {
                Log.i(TAG, "Bỏ qua nguồn $source — đã có lệnh nhạc mới hơn")
                return Outcome.Superseded
            }
            Log.d(TAG, "Thử nguồn: $source (gen=$generationId)")

            when (source) {
                MusicSource.LOCAL -> {
                    val outcome = tryLocal(query, spokenSubject, resolveParsed, config, generationId)
                    when (outcome) {
                        is Outcome.Playing -> return outcome
                        is Outcome.Error -> return outcome
                        is Outcome.Superseded -> return outcome
                        is Outcome.NotFound -> {
                            lastNotFound = outcome.message
                            // Only sources after the current index count. For example, [LOCAL,
                            // YOUTUBE] at index 0 gives true, while [YOUTUBE, LOCAL] at index 1
                            // gives false and no notice is spoken.
                            val hasOnline =
                                sources.drop(index + 1).any {
                                    it == MusicSource.YOUTUBE || it == MusicSource.SPOTIFY
                                }
                            // Báo trước một lần khi chuyển sang tìm trên nguồn online
                            if (hasOnline && !hasAnnouncedOnlineFallback) {
                                val fallbackAnnounce =
                                    context.getString(
                                        R.string.music_offline_not_found_searching_online,
                                        subject,
                                    )
                                Log.i(TAG, "TTS fallback online: $fallbackAnnounce")
                                try {
                                    // The overlay shows the notice for 8000 ms. A failure to start
                                    // the service is swallowed, so the spoken notice below still
                                    // happens.
                                    val cmdIntent =
                                        Intent(context, OverlayService::class.java).apply {
                                            putExtra(
                                                "vn.ixlavel.myassistant.EXTRA_COMMAND_FEEDBACK",
                                                fallbackAnnounce,
                                            )
                                            putExtra(
                                                "vn.ixlavel.myassistant.EXTRA_COMMAND_FEEDBACK_DURATION_MS",
                                                8000L,
                                            )
                                        }
                                    ContextCompat.startForegroundService(context, cmdIntent)
                                } catch (_: Throwable) {
                                }
                                Speech.getInstance(context.applicationContext).speak(
                                    fallbackAnnounce,
                                    true,
                                    false,
                                )
                                hasAnnouncedOnlineFallback = true
                            }
                        }
                        else -> {}
                    }
                }
                MusicSource.YOUTUBE -> {
                    // The query comes from parsed, while a not-found message uses resolveParsed.
                    val outcome =
                        tryYoutube(parsed, resolveParsed, config, subject, generationId)
                    when (outcome) {
                        is Outcome.Playing,
                        is Outcome.NeedGoogleLogin,
                        is Outcome.Error,
                        Outcome.Superseded,
                        -> return outcome
                        is Outcome.NotFound -> lastNotFound = outcome.message
                        else -> {}
                    }
                }
                MusicSource.SPOTIFY -> {
                    // Spotify is skipped when the resolver no longer lists it, unless the user
                    // asked for it explicitly.
                    if (!MusicSourceResolver.getAvailableSources(context).contains(MusicSource.SPOTIFY) &&
                        preferredSource != MusicSource.SPOTIFY
                    ) {
                        continue
                    }
                    val rawQuery = VoiceCommandParser.onlineSearchQuery(parsed, config)
                    // If the online query is blank, the raw search term is used instead, and then
                    // an empty string.
                    val spotifyQuery =
                        if (rawQuery.isNotBlank()) rawQuery else parsed.searchTerm ?: ""
                    when (val outcome = trySpotify(spotifyQuery, subject, parsed.mode, generationId)) {
                        is Outcome.Playing,
                        is Outcome.SpotifyNeedChoice,
                        is Outcome.SpotifyReadyToPlay,
                        is Outcome.Error,
                        Outcome.Superseded,
                        -> return outcome
                        is Outcome.NotFound -> lastNotFound = outcome.message
                        else -> {}
                    }
                }
            }
        }

        // Checked again so that a search made stale during the last source reports Superseded
        // instead of a not-found message.
        if (!isCurrentGeneration(generationId)) {
            return Outcome.Superseded
        }

        // The message is chosen in this order: the last source's NotFound message, then text built
        // from the command, then the fixed fallback string.
        val finalMessage =
            lastNotFound
                ?: VoiceCommandParser.buildNotFoundSpeakText(context, resolveParsed, config)
                ?: context.getString(R.string.music_not_found_fallback)
        return Outcome.NotFound(finalMessage)
    }

    /**
     * Searches the local library; only a Found result starts playback, and any other result
     * becomes NotFound.
     */
    private suspend fun tryLocal(
        query: String,
        subject: String,
        parsed: ParsedVoiceCommand,
        config: KeywordConfig,
        generationId: Long,
    ): Outcome {
        val result = musicCollector.searchSongs(query, subject)
        when (result) {
            is SearchResult.Found -> {
                // Checked after the search has returned, so a stale command cannot replace music
                // started by a newer one.
                currentCoroutineContext().ensureActive()
                if (!isCurrentGeneration(generationId)) {
                    Log.i(TAG, "Bỏ qua phát local — đã có lệnh mới hơn")
                    return Outcome.Superseded
                }
                val intent =
                    Intent(context, OverlayService::class.java).apply {
                        action = "PLAYER_PLAY_LIST"
                        // A random result is sent under a fixed group marker; otherwise the album
                        // of the first song names the group, which relies on songs holding at
                        // least one item.
                        putExtra(
                            "GROUP_NAME",
                            if (result.isRandom) {
                                "__voice_random__"
                            } else {
                                result.songs[0].album
                            },
                        )
                        putExtra("SONG_POSITION", result.position)
                        putParcelableArrayListExtra(
                            "MUSIC_DATA",
                            ArrayList(result.songs),
                        )
                    }
                ContextCompat.startForegroundService(context, intent)
                // parsed here is the resolveParsed from searchAndPlay, so this matches the subject
                // computed there.
                val playingSubject = VoiceCommandParser.playingSubject(context, parsed, config)
                return Outcome.Playing(
                    MusicPlayingAnnouncement.buildPlayingAnnouncement(
                        playingSubject,
                        MusicSource.LOCAL,
                    ),
                )
            }
            else -> {
                val message =
                    if (parsed.mode == VoiceSearchMode.RANDOM && parsed.searchTerm.isNullOrBlank()) {
                        context.getString(R.string.music_library_empty)
                    } else {
                        VoiceCommandParser.buildNotFoundSpeakText(context, parsed, config)
                            ?: context.getString(R.string.music_not_found_fallback)
                    }
                return Outcome.NotFound(message)
            }
        }
    }

    /**
     * Only maps Spotify's search result to an Outcome; playback happens later through
     * playSpotifyChoice.
     */
    private suspend fun trySpotify(
        query: String,
        subject: String,
        mode: VoiceSearchMode,
        generationId: Long,
    ): Outcome {
        val outcome = spotifyCoordinator.search(query, mode)
        // The result is thrown away if the coroutine was cancelled or the generation changed while
        // the search was running.
        currentCoroutineContext().ensureActive()
        if (!isCurrentGeneration(generationId)) {
            Log.i(TAG, "Hủy kết quả Spotify — đã có lệnh mới hơn")
            return Outcome.Superseded
        }
        return when (outcome) {
            is SpotifyMusicCoordinator.SearchOutcome.NeedChoice ->
                Outcome.SpotifyNeedChoice(outcome.pending)
            is SpotifyMusicCoordinator.SearchOutcome.AutoPlay ->
                Outcome.SpotifyReadyToPlay(outcome.item, outcome.announcement)
            is SpotifyMusicCoordinator.SearchOutcome.NotFound ->
                Outcome.NotFound("Không tìm thấy $subject trên Spotify")
            is SpotifyMusicCoordinator.SearchOutcome.Error ->
                Outcome.Error(outcome.message)
        }
    }

    private suspend fun tryYoutube(
        parsed: ParsedVoiceCommand,
        resolveParsed: ParsedVoiceCommand,
        config: KeywordConfig,
        subject: String,
        generationId: Long,
    ): Outcome {
        // Without a Google account the search is not attempted; the overlay is told to show its
        // not-logged-in state and NeedGoogleLogin stops searchAndPlay.
        if (GoogleSignIn.getLastSignedInAccount(context) == null) {
            // Checked even here so that a stale command does not bring up the login prompt.
            if (!isCurrentGeneration(generationId)) {
                return Outcome.Superseded
            }
            val cmdIntent =
                Intent(context, OverlayService::class.java).apply {
                    action = "ACCOUNT_NOT_LOGIN_YET"
                }
            ContextCompat.startForegroundService(context, cmdIntent)
            return Outcome.NeedGoogleLogin()
        }

        val ytQuery = VoiceCommandParser.onlineSearchQuery(parsed, config)
        // Only the first page is requested (null token); the returned token is passed on so the
        // overlay can load more results.
        val (videoInfos, pageToken) = Youtube(context).searchVideos(ytQuery, null)
        currentCoroutineContext().ensureActive()
        if (!isCurrentGeneration(generationId)) {
            Log.i(TAG, "Hủy phát YouTube (stale gen=$generationId, current=${generation.get()})")
            return Outcome.Superseded
        }
        if (videoInfos.isEmpty()) {
            val message =
                VoiceCommandParser.buildNotFoundSpeakText(context, resolveParsed, config)
                    ?: context.getString(R.string.music_not_found_fallback)
            return Outcome.NotFound(message)
        }

        // The local player is stopped before YouTube starts, and any failure in doing so is
        // ignored.
        try {
            MyPlayer.getInstance(context).stop()
        } catch (_: Throwable) {
        }
        val cmdIntent =
            Intent(context, OverlayService::class.java).apply {
                action = "PLAYER_YOUTUBE"
                putExtra("QUERY", ytQuery)
                putExtra("PAGE_TOKEN", pageToken)
                putParcelableArrayListExtra("VIDEO_INFO", ArrayList(videoInfos))
            }
        ContextCompat.startForegroundService(context, cmdIntent)
        return Outcome.Playing(
            MusicPlayingAnnouncement.buildPlayingAnnouncement(subject, MusicSource.YOUTUBE),
        )
    }

    companion object {
        private const val TAG = "MusicPlaybackCoordinator"

        /**
         * Checks the raw text in lowercase, and "spotify" takes priority over both "youtube" and
         * parsed.online; for example, "youtube spotify" gives SPOTIFY. A null result means no
         * preference, so searchAndPlay tries every available source.
         */
        fun detectSource(parsed: ParsedVoiceCommand, rawCommand: String): MusicSource? {
            val lower = rawCommand.lowercase()
            if (lower.contains("spotify")) {
                return MusicSource.SPOTIFY
            }
            if (parsed.online || lower.contains("youtube")) {
                return MusicSource.YOUTUBE
            }
            return null
        }
    }
}
