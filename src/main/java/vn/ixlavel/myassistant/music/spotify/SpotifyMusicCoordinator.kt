/*
 * Turns a spoken query into a Spotify search and plays a picked result through the Spotify app
 * remote. search first checks that the Spotify package is installed and that the user is allowed.
 * It then maps the voice mode to item types and sorts the hits into a play-now, ask-the-user,
 * not-found or error outcome. playItem sends an item's uri to the remote controller and turns
 * failures into spoken messages. Both suspend functions share the search client and remote
 * controller created with the coordinator.
 */
package vn.ixlavel.myassistant.music.spotify

import android.content.Context
import android.util.Log
import vn.ixlavel.myassistant.VoiceSearchMode
import vn.ixlavel.myassistant.music.MusicAppDetector
import vn.ixlavel.myassistant.music.MusicPlayingAnnouncement
import vn.ixlavel.myassistant.music.MusicSource

/**
 * Searches Spotify and plays the chosen item through the Spotify app remote.
 * Search only runs when the user is allowed to use Spotify.
 */
class SpotifyMusicCoordinator(private val context: Context) {

    private val searchClient = SpotifySearchClient()
    private val appRemoteController = SpotifyAppRemoteController(context)

    /**
     * What search returns: AutoPlay for exactly one hit, NeedChoice for two or more, NotFound for
     * no hits or a disallowed user, and Error for a missing app, a Failed search or a thrown
     * exception.
     */
    sealed class SearchOutcome {
        data class AutoPlay(
            val item: SpotifySearchItem,
            val announcement: String,
        ) : SearchOutcome()

        data class NeedChoice(
            val pending: PendingChoice,
        ) : SearchOutcome()

        data object NotFound : SearchOutcome()

        data class Error(val message: String) : SearchOutcome()
    }

    /**
     * Holds the candidate items together with the spoken prompt built from those same items, so
     * the prompt matches the list.
     */
    data class PendingChoice(
        val items: List<SpotifySearchItem>,
        val prompt: String,
    )

    sealed class PlayOutcome {
        data class Playing(val announcement: String) : PlayOutcome()

        data class Error(val message: String) : PlayOutcome()
    }

    suspend fun playItem(item: SpotifySearchItem): PlayOutcome {
        SpotifyDebugLog.logInfo(context, "Coordinator", "playItem ${item.type} ${item.name} uri=${item.uri}")
        // The label is the artist followed by a space and the name, the same form search uses for
        // AutoPlay.
        val announcement =
            MusicPlayingAnnouncement.buildPlayingAnnouncement(
                "${item.artist()} ${item.name}",
                MusicSource.SPOTIFY,
            )
        // play returns a Result, so a failure arrives as a failed value rather than a thrown
        // exception.
        val playResult = appRemoteController.play(item.uri)
        if (playResult.isSuccess) {
            SpotifyDebugLog.logInfo(context, "Coordinator", "play OK")
            return PlayOutcome.Playing(announcement)
        }

        val error = playResult.exceptionOrNull()
        val msg = error?.message.orEmpty()
        SpotifyDebugLog.logError(context, "Coordinator", "play FAIL: $msg", error)

        // Map known remote errors to spoken hints; otherwise keep the raw message
        val userMessage =
            when {
                msg.contains("AUTHENTICATION_SERVICE_UNAVAILABLE", ignoreCase = true) ->
                    "Mở app Spotify, đăng nhập tài khoản, rồi thử phát lại."
                msg.contains("authorization", ignoreCase = true) ||
                    msg.contains("UserNotAuthorized", ignoreCase = true) ->
                    "Cần cấp quyền Spotify. Hãy đồng ý trên màn hình rồi thử lại."
                msg.isBlank() -> "Không phát được trên Spotify"
                else -> msg
            }
        return PlayOutcome.Error(userMessage)
    }

    suspend fun search(query: String, mode: VoiceSearchMode): SearchOutcome {
        if (!MusicAppDetector.isPackageInstalled(context, "com.spotify.music")) {
            return SearchOutcome.Error("Chưa cài Spotify")
        }
        // A disallowed user gets NotFound rather than Error, so callers see the same outcome as an
        // empty search.
        if (!MusicAppDetector.isSpotifyAllowed(context)) {
            SpotifyDebugLog.logWarning(context, "Coordinator", "search denied — email không trong spotify_users")
            return SearchOutcome.NotFound
        }
        val types =
            when (mode) {
                VoiceSearchMode.SONG -> listOf(SpotifySearchItem.Type.TRACK)
                VoiceSearchMode.ALBUM -> listOf(SpotifySearchItem.Type.ALBUM)
                VoiceSearchMode.ARTIST -> listOf(SpotifySearchItem.Type.ARTIST)
                // General and random requests search albums and artists but never tracks.
                VoiceSearchMode.GENERAL,
                VoiceSearchMode.RANDOM,
                -> listOf(SpotifySearchItem.Type.ALBUM, SpotifySearchItem.Type.ARTIST)
            }
        Log.d(TAG, "search mode=$mode types=$types q=\"$query\"")

        return try {
            when (val result = searchClient.searchTop(query, types)) {
                is SpotifySearchClient.SearchResult.Failed -> {
                    // A Failed result carries the message the user hears.
                    Log.e(TAG, "search failed: ${result.message}")
                    SearchOutcome.Error(result.message)
                }
                is SpotifySearchClient.SearchResult.Ok -> {
                    val items = result.items
                    // For example, one album hit becomes AutoPlay with its announcement ready,
                    // while three hits become NeedChoice with a prompt covering all three.
                    when {
                        items.isEmpty() -> SearchOutcome.NotFound
                        items.size == 1 -> {
                            val item = items.first()
                            SearchOutcome.AutoPlay(
                                item = item,
                                announcement =
                                    MusicPlayingAnnouncement.buildPlayingAnnouncement(
                                        "${item.artist()} ${item.name}",
                                        MusicSource.SPOTIFY,
                                    ),
                            )
                        }
                        else ->
                            SearchOutcome.NeedChoice(
                                PendingChoice(
                                    items = items,
                                    prompt = SpotifyChoicePromptBuilder.buildPrompt(items),
                                ),
                            )
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception from the search is logged and becomes a generic spoken Error, so it
            // does not reach the caller.
            Log.e(TAG, "search: ${e.message}", e)
            SearchOutcome.Error("Không tìm được trên Spotify")
        }
    }

    companion object {
        /**
         * Log tag for the plain Log calls; SpotifyDebugLog calls pass their own "Coordinator"
         * label instead.
         */
        private const val TAG = "SpotifyMusicCoordinator"
    }
}
