/*
 * Collects playable audio from MediaStore into MusicRepository and answers parsed voice search
 * commands against that library. searchSongs parses the command and runs a chain of passes: field
 * search through repository.searchRanked, then general field order, in-memory fuzzy scoring, path
 * matching, synonym rewriting and a token-ratio fallback. The first pass that returns songs wins.
 * A single hit is widened to its folder or album with the chosen song placed last, while several
 * hits are reordered by the playback settings. Scanning runs on MyApp.applicationScope, and
 * scanMusicFilesSync wraps its callback as a suspend call for ensureSongsAvailable and
 * loadSongList.
 */
package vn.ixlavel.myassistant

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.media3.common.C
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import vn.ixlavel.myassistant.audio.LoudnessScanCoordinator
import vn.ixlavel.myassistant.data.repository.MusicRepository
import vn.ixlavel.myassistant.data.repository.SearchField
import java.util.Locale
import java.util.regex.Pattern
import kotlin.coroutines.resume

class MusicCollector(context: Context) {

    /**
     * Keeps the application context when there is one, so this collector, which outlives single
     * screens through repository and scope work, does not pin a shorter-lived context.
     */
    private val context: Context = context.applicationContext ?: context

    private val repository = MusicRepository.getInstance(this.context)

    companion object {

        /**
         * Strip separators for fuzzy matching: trả về query gốc, các phần tách theo dấu phân cách,
         * bản đã chuẩn hoá và các phần tách của bản chuẩn hoá.
         */
        private fun buildQueryVariants(query: String): List<String> {
            // A linked set keeps insertion order and drops duplicates. Callers try variants in
            // this order and stop at the first hit, so the raw query always goes first. Example:
            // "Artist - Song" yields "Artist - Song", "Artist", "Song", then the normalized forms.
            val variants = linkedSetOf(query)

            // Strip commas/dashes
            val strippedRaw = query.split(Regex("[,;\\-\u2013]+")).map { it.trim() }.filter { it.length >= 2 }
            variants.addAll(strippedRaw)

            // normalizeText variant
            val rawNorm = ViTextUtils.normalizeText(query)
            variants.add(rawNorm)

            // Strip separators after normalization
            val stripped = rawNorm.split(Regex("[,;\\-\u2013]+")).map { it.trim() }.filter { it.length >= 2 }
            variants.addAll(stripped)

            return variants.toList()
        }

        // ===== Score functions (dùng chung chấm điểm) =====

        private fun titleScore(song: Song, query: String, searchKey: String): Float {
            // Tiers, checked in order: exact search key 1.0, a split title part 0.95, raw
            // case-insensitive substring 0.9, key substring 0.85, part key substring 0.8.
            // Otherwise a matchRatio of at least 0.8 maps to 0.66–0.7 (0.9 gives 0.68), so a fuzzy
            // hit always ranks below a substring hit.
            if (ViTextUtils.toSearchKey(song.title) == searchKey) return 1.0f

            val titleNames = ViTextUtils.splitTitle(song.title)
            if (titleNames.any { ViTextUtils.toSearchKey(it) == searchKey }) return 0.95f

            if (song.title.lowercase().contains(query.lowercase())) return 0.9f
            if (ViTextUtils.toSearchKey(song.title).contains(searchKey)) return 0.85f
            if (ViTextUtils.splitTitle(song.title).any { ViTextUtils.toSearchKey(it).contains(searchKey) }) return 0.8f

            val ratio = ViTextUtils.matchRatio(song.title, query)
            return if (ratio >= 0.8f) ratio * 0.2f + 0.5f else 0f
        }

        private fun albumScore(song: Song, query: String, searchKey: String): Float {
            // Blank or placeholder albums score 0, so the shared placeholder value cannot match
            // every untagged song at once.
            if (song.album.isBlank() || song.album == "Unknown Album") return 0f

            if (ViTextUtils.toSearchKey(song.album) == searchKey) return 1.0f

            if (song.album.lowercase().contains(query.lowercase())) return 0.9f
            if (ViTextUtils.toSearchKey(song.album).contains(searchKey)) return 0.85f

            val ratio = ViTextUtils.matchRatio(song.album, query)
            return if (ratio >= 0.8f) ratio * 0.2f + 0.5f else 0f
        }

        private fun artistScore(song: Song, query: String, searchKey: String): Float {
            val artists = ViTextUtils.splitArtists(song.artist)

            // Artist tiers are tested per split artist first, so a query naming one artist in a
            // multi-artist field still reaches 1.0.
            if (artists.any { ViTextUtils.toSearchKey(it) == searchKey }) return 1.0f

            if (artists.any { it.lowercase().contains(query.lowercase()) }) return 0.9f
            if (artists.any { ViTextUtils.toSearchKey(it).contains(searchKey) }) return 0.85f

            // Compares against the whole unsplit artist string, catching queries that span the
            // separator between several artists.
            if (ViTextUtils.toSearchKey(song.artist).contains(searchKey)) return 0.8f

            val ratio = ViTextUtils.matchRatio(song.artist, query)
            // The fuzzy cutoff is lower than for titles and albums (0.7), mapped to 0.61–0.7. For
            // example, a ratio of 0.8 gives 0.64.
            return if (ratio >= 0.7f) ratio * 0.3f + 0.4f else 0f
        }
    }

    /**
     * Quét MediaStore, lưu các bài phát được vào repository và trả về danh sách bài hát.
     */
    private suspend fun scanMusicFilesBlocking(): List<Song> {
        Log.e("MyCarLog", "*******scanMusicFiles***********")
        val songs = ArrayList<Song>()
        val collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA
        )
        // Null selection asks for every audio row. If the query returns null, songs stays empty
        // and the empty list is still passed to replaceAllSongs below.
        context.contentResolver.query(collection, projection, null, null, null)?.use { cursor ->
            val titleCol = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)
            val artistCol = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)
            val albumCol = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)
            val durationCol = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION)
            val pathCol = cursor.getColumnIndex(MediaStore.Audio.Media.DATA)
            while (cursor.moveToNext()) {
                val title = cursor.getString(titleCol)
                val artist = cursor.getString(artistCol)
                val album = cursor.getString(albumCol)
                val duration = cursor.getLong(durationCol)
                val path = cursor.getString(pathCol)!!
                val uri = android.net.Uri.parse(path)
                // Với các loại nội dung DASH/SS/HLS/OTHER: chỉ nhận khi có decoder cho MIME type của file
                val isUnsupported = when (Util.inferContentType(uri)) {
                    C.CONTENT_TYPE_DASH, C.CONTENT_TYPE_SS, C.CONTENT_TYPE_HLS, C.CONTENT_TYPE_OTHER -> {
                        val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
                        val mimeType = extension?.let {
                            MimeTypeMap.getSingleton().getMimeTypeFromExtension(it.lowercase(Locale.ROOT))
                        } ?: "audio/mpeg"
                        val hasDecoder = try {
                            MediaCodecUtil.getDecoderInfos(mimeType, false, false).isNotEmpty()
                        } catch (e: Exception) {
                            false
                        }
                        !hasDecoder
                    }
                    else -> true
                }
                if (!isUnsupported) {
                    // Null tags become empty strings, and the fifth Song argument is always 0L at
                    // scan time.
                    songs.add(Song(title.orEmpty(), artist.orEmpty(), album.orEmpty(), duration, 0L, path))
                } else {
                    Log.e("MyCarLog Not OK", "album:$album, artist:$artist, title:$title, path:$path")
                }
            }
        }
        // The full scan result is written before the loudness scan is requested, so that request
        // follows the repository update.
        repository.replaceAllSongs(songs)
        Log.d("MusicScanner", "Found ${songs.size} songs in Music folder")

        LoudnessScanCoordinator.requestScan(context, "MusicCollector.scanMusicFiles", true)

        return songs
    }

    // ===== SINGLE-HIT EXPANSION =====

    suspend fun expandSingleHitPlaylist(song: Song): Pair<List<Song>, Int> {
        // The folder is preferred. Only when it gives a single song, or none, does the album get a
        // try, and that in turn falls back to the song alone at index 0.
        val folderExpand = expandToFolder(song)
        if (folderExpand.first.size > 1) return folderExpand
        return expandToAlbum(song)
    }

    suspend fun expandToAlbum(song: Song): Pair<List<Song>, Int> {
        val album = song.album.trim()
        // Blank, "unknown album" and "unknown" (case-insensitive) album names return just the
        // chosen song at index 0.
        if (album.isBlank() || album.equals("unknown album", ignoreCase = true) || album.equals("unknown", ignoreCase = true)) {
            return Pair(listOf(song), 0)
        }
        val albumSongs = repository.getByAlbum(album)
        if (albumSongs.size <= 1) return Pair(listOf(song), 0)

        // The chosen song is removed by path, the others are ordered by the playback settings, and
        // the chosen song is appended. The returned index therefore points at it. Example: 5 album
        // songs give 4 ordered others plus the pick, at index 4.
        val others = albumSongs.filterNot { it.path == song.path }
        val rotated = PlaybackSettingsManager.applyPlaybackOrder(context, others)
        // Bài được chọn đứng cuối danh sách.
        val finalList = rotated + listOf(song)

        MusicSearchLog.logQuery("expandAlbum", "album=\"$album\" total=${finalList.size} pinned=\"${song.title}\"")
        return Pair(finalList, finalList.lastIndex)
    }

    suspend fun expandToFolder(song: Song): Pair<List<Song>, Int> {
        // Backslashes are normalized, the file name is cut off and outer slashes are trimmed. For
        // example, "/storage/emulated/0/Music/a.mp3" becomes "storage/emulated/0/Music".
        val folder = song.path.replace('\\', '/').substringBeforeLast('/').trim('/')
        if (folder.isBlank()) return Pair(listOf(song), 0)

        val folderSongs = repository.getByFolder(folder)
        if (folderSongs.size <= 1) return Pair(listOf(song), 0)

        val others = folderSongs.filterNot { it.path == song.path }
        val rotated = PlaybackSettingsManager.applyPlaybackOrder(context, others)
        // Bài được chọn đứng cuối danh sách.
        val finalList = rotated + listOf(song)

        MusicSearchLog.logQuery("expandFolder", "folder=\"$folder\" total=${finalList.size} pinned=\"${song.title}\"")
        return Pair(finalList, finalList.lastIndex)
    }

    // In-memory search: quét toàn bộ bài hát trong DB, so khớp chính xác + fuzzy theo mode.
    suspend fun inMemorySearch(query: String, mode: VoiceSearchMode): List<Song> {
        // Scores every song in the loaded library. Songs scoring 0 are dropped, and the stable
        // descending sort keeps library order among equal scores.
        val allSongs = repository.ensureLibraryLoaded()
        if (allSongs.isEmpty()) return emptyList()

        data class Scored(val song: Song, val score: Float)

        val searchKey = ViTextUtils.toSearchKey(query)
        return allSongs.mapNotNull { song ->
            val score = when (mode) {
                VoiceSearchMode.SONG -> titleScore(song, query, searchKey)
                VoiceSearchMode.ALBUM -> albumScore(song, query, searchKey)
                VoiceSearchMode.ARTIST -> artistScore(song, query, searchKey)
                // General and random modes take the best of the album, artist and title scores, so
                // any field can qualify a song.
                VoiceSearchMode.GENERAL, VoiceSearchMode.RANDOM -> maxOf(
                    albumScore(song, query, searchKey),
                    maxOf(artistScore(song, query, searchKey), titleScore(song, query, searchKey))
                )
            }
            if (score > 0f) Scored(song, score) else null
        }.sortedByDescending { it.score }.map { it.song }
    }

    // Fallback last-resort: token-based similarity (ViTextUtils.matchRatio).
    // Lấy các bài có ratio >= 0.6, xếp giảm dần theo ratio.
    suspend fun tokenFallbackSearch(query: String, mode: VoiceSearchMode): List<Song> {
        val allSongs = repository.ensureLibraryLoaded()
        if (allSongs.isEmpty()) return emptyList()

        data class Scored(val song: Song, val score: Float)

        // Uses only matchRatio, with a lower 0.6 cutoff than the scoring tiers. In ARTIST mode
        // each split artist and the whole string are candidates, and the best ratio across a
        // song's candidates decides its rank.
        return allSongs.mapNotNull { song ->
            val candidates = when (mode) {
                VoiceSearchMode.SONG -> listOf(song.title)
                VoiceSearchMode.ALBUM -> listOf(song.album)
                VoiceSearchMode.ARTIST -> ViTextUtils.splitArtists(song.artist) + listOf(song.artist)
                else -> listOf(song.album, song.artist, song.title)
            }
            val ratio = candidates.maxOf { ViTextUtils.matchRatio(it, query) }
            if (ratio >= 0.6f) Scored(song, ratio) else null
        }.sortedByDescending { it.score }.map { it.song }
    }

    // ===== PUBLIC API =====

    suspend fun loadSongList(): List<Song> {
        // Returns the loaded library, or runs a full scan when it is empty.
        val songs = repository.ensureLibraryLoaded()
        if (songs.isNotEmpty()) return songs
        return scanMusicFilesSync()
    }

    fun scanMusicFiles(onComplete: (List<Song>) -> Unit) {
        // The scan runs on the application scope, and the result is posted to the main looper, so
        // onComplete always runs on the main thread.
        MyApp.applicationScope.launch {
            val songs = scanMusicFilesBlocking()
            Handler(Looper.getMainLooper()).post { onComplete(songs) }
        }
    }

    /**
     * Bridges the callback into a suspend call, resuming only if the caller is still active.
     * Cancelling the caller does not stop the launched scan; its result is simply not delivered.
     */
    suspend fun scanMusicFilesSync(): List<Song> = suspendCancellableCoroutine { cont ->
        try {
            scanMusicFiles { songs ->
                if (cont.isActive) cont.resume(songs)
            }
        } catch (e: Exception) {
            cont.resumeWith(Result.failure(e))
        }
    }

    suspend fun searchByPath(query: String): List<Song> {
        // The query fills all three MediaInfo fields for the repository's own path lookup, which
        // is tried before the local path matching below.
        val info = MediaInfo(query, query, query)
        val result = repository.searchByPath(info)
        if (result.isNotEmpty()) return result

        // Guard chiều dài: searchKey dưới 3 ký tự thì bỏ qua.
        val searchKey = ViTextUtils.toSearchKey(query)
        // Keys shorter than 3 characters would match too many path fragments, so the local path
        // pass is skipped for them.
        if (searchKey.length < 3) return emptyList()

        val allSongs = repository.ensureLibraryLoaded()
        return allSongs.filter { song ->
            val pathParts = song.path.replace('\\', '/').split('/').filter { it.length > 3 }
            val pathNames = pathParts.flatMap { part ->
                val nameNoExt = part.substringBeforeLast('.')
                val wholeName = listOf(ViTextUtils.toSearchKey(nameNoExt))
                nameNoExt.split(Regex("[_\\-\\s]+")).filter { it.length > 2 }.map { ViTextUtils.toSearchKey(it) } + wholeName
            }.filter { it.length >= 2 }.distinct()
            pathNames.any { it.contains(searchKey) }
        }
    }

    // ===== HELPERS =====

    suspend fun searchGeneralOrder(query: String): List<Song> {
        // Field order is album, artist, title, then all. Each field tries every query variant
        // before moving to the next, so an album hit on a later variant beats an artist hit on the
        // raw query.
        val queries = buildQueryVariants(query)
        for (fts in queries) {
            MusicSearchLog.logQuery("generalAlbum", fts)
            repository.searchRanked(fts, SearchField.ALBUM).let {
                if (it.isNotEmpty()) {
                    MusicSearchLog.logSongList("generalAlbum hit", 0, songList = it)
                    return it
                }
            }
        }
        for (fts in queries) {
            MusicSearchLog.logQuery("generalArtist", fts)
            repository.searchRanked(fts, SearchField.ARTIST).let {
                if (it.isNotEmpty()) {
                    MusicSearchLog.logSongList("generalArtist hit", 0, songList = it)
                    return it
                }
            }
        }
        for (fts in queries) {
            MusicSearchLog.logQuery("generalTitle", fts)
            repository.searchRanked(fts, SearchField.TITLE).let {
                if (it.isNotEmpty()) {
                    MusicSearchLog.logSongList("generalTitle hit", 0, songList = it)
                    return it
                }
            }
        }
        for (fts in queries) {
            MusicSearchLog.logQuery("generalAll", fts)
            repository.searchRanked(fts, SearchField.ALL).let {
                if (it.isNotEmpty()) {
                    MusicSearchLog.logSongList("generalAll hit", 0, songList = it)
                    return it
                }
            }
        }
        return emptyList()
    }

    suspend fun searchSingleField(query: String, field: SearchField): List<Song> {
        val queries = buildQueryVariants(query)
        // Returns the first variant's non-empty result for this field, in buildQueryVariants
        // order.
        for (fts in queries) {
            MusicSearchLog.logQuery("searchField[$field]", fts)
            repository.searchRanked(fts, field).let {
                if (it.isNotEmpty()) {
                    MusicSearchLog.logSongList("hit field=$field", 0, songList = it)
                    return it
                }
            }
        }
        return emptyList()
    }

    suspend fun searchSongs(query: String, originalQuery: String): SearchResult {
        // Triggers an auto-scan on an empty library before any pass runs, so the searches below
        // see scanned songs.
        ensureSongsAvailable()

        val normalizedQuery = VoiceCommandParser.normalizeCommandText(query)
        val keywordConfig = loadKeywordConfig(context, R.raw.keyword)
        val parsed = VoiceCommandParser.parse(normalizedQuery, keywordConfig)

        MusicSearchLog.logQuery("collector", "raw=\"$originalQuery\" query=\"$normalizedQuery\"")
        MusicSearchLog.logParsed(parsed)

        // PRIORITY 1: online → bỏ qua local search
        if (parsed.online) {
            MusicSearchLog.logQuery("skipLocalSearch", "online=true")
            return SearchResult.NotFound(VoiceCommandParser.toMediaInfo(parsed))
        }

        // PRIORITY 2: random
        if (parsed.mode == VoiceSearchMode.RANDOM) {
            MusicSearchLog.logQuery("random", normalizedQuery)
            // Takes up to 50 random songs, starting at position 0 with the random flag set.
            val songs = repository.getRandom(50).toMutableList()
            if (songs.isNotEmpty()) {
                MusicSearchLog.logSongList("random hit", 0, songList = songs)
                return SearchResult.Found(songs, position = 0, isRandom = true)
            }
            return SearchResult.NotFound(VoiceCommandParser.toMediaInfo(parsed))
        }

        // A command without a search term ends here as NotFound, carrying the parsed media info.
        val term = parsed.searchTerm
            ?: return SearchResult.NotFound(VoiceCommandParser.toMediaInfo(parsed))

        var songs: List<Song>
        var reason: String

        // PRIORITY 3: search strictly by detected mode
        val modeLabel = "pass1_mode=${parsed.mode}"
        songs = when (parsed.mode) {
            VoiceSearchMode.SONG -> searchSingleField(term, SearchField.TITLE)
            VoiceSearchMode.ALBUM -> searchSingleField(term, SearchField.ALBUM)
            VoiceSearchMode.ARTIST -> searchSingleField(term, SearchField.ARTIST)
            VoiceSearchMode.GENERAL -> searchGeneralOrder(term)
            VoiceSearchMode.RANDOM -> emptyList()
        }
        reason = modeLabel

        // PRIORITY 4: fallback to general if mode returned empty (non-general)
        if (songs.isEmpty() && parsed.mode != VoiceSearchMode.GENERAL) {
            MusicSearchLog.logQuery("pass2_fallbackGeneral", term)
            songs = searchGeneralOrder(term)
            reason = "pass2_fallbackGeneral"
        }

        // IN-MEMORY search: quét DB in-memory với fuzzy match.
        if (songs.isEmpty()) {
            MusicSearchLog.logQuery("pass3_inMemory", term)
            // Passes the parsed mode through, so the fuzzy scorer stays on the same field as pass
            // 1.
            songs = inMemorySearch(term, parsed.mode)
            reason = "pass3_inMemory"
        }

        // PRIORITY 5: folder path
        if (songs.isEmpty()) {
            MusicSearchLog.logQuery("pass4_path", term)
            songs = searchByPath(term)
            reason = "pass4_path"
        }

        // PRIORITY 6: synonym fallback
        if (songs.isEmpty()) {
            val synonymQueries = ArrayList<String>()
            if (term.isNotBlank()) {
                // For each synonym group, members found in the lowercased term are collected, and
                // the longest one is replaced at word boundaries with every other member. Example:
                // the group ["bolero", "nhac vang"] and the term "nhac vang hay" produce "bolero
                // hay".
                val lq = term.lowercase(Locale.getDefault())
                for (group in keywordConfig.synonyms) {
                    val matched = group.filter { lq.contains(it.lowercase(Locale.getDefault())) }
                    if (matched.isEmpty()) continue
                    // The longest match is used, so a phrase wins over a shorter member contained
                    // in it.
                    val found = matched.maxByOrNull { it.length }!!
                    val foundLower = found.lowercase(Locale.getDefault())
                    val pattern = "\\b" + Pattern.quote(foundLower) + "\\b"
                    val regex = Regex(pattern)
                    for (alt in group.filter { it.lowercase(Locale.getDefault()) != foundLower }) {
                        synonymQueries.add(regex.replace(term) { alt })
                    }
                }
            }
            val uniqueQueries = synonymQueries.distinct()
            if (uniqueQueries.isNotEmpty()) {
                MusicSearchLog.logDebug("synonymQueries: ${uniqueQueries.joinToString(" | ")}")
            }
            for (synQuery in uniqueQueries) {
                MusicSearchLog.logQuery("pass5_synonym", synQuery)
                // Each rewritten query tries the general field order, then in-memory scoring. The
                // first non-empty result ends the loop and records which query hit.
                var result = searchGeneralOrder(synQuery)
                if (result.isEmpty()) result = inMemorySearch(synQuery, parsed.mode)
                if (result.isNotEmpty()) {
                    songs = result
                    reason = "pass5_synonym[$synQuery]"
                    break
                }
            }
        }

        // PRIORITY 7: token-based fuzzy last-resort
        if (songs.isEmpty()) {
            MusicSearchLog.logQuery("pass6_tokenFallback", term)
            songs = tokenFallbackSearch(term, parsed.mode)
            reason = "pass6_tokenFallback"
        }

        // Several hits are reordered by the playback settings, with position -1. A single hit is
        // expanded to its folder or album, and the expansion's index marks the song to start.
        return if (songs.isEmpty()) {
            SearchResult.NotFound(VoiceCommandParser.toMediaInfo(parsed))
        } else if (songs.size != 1) {
            val rotated = PlaybackSettingsManager.applyPlaybackOrder(context, songs)
            MusicSearchLog.logSongList(reason, -1, songList = rotated)
            SearchResult.Found(rotated, position = -1, isRandom = false)
        } else {
            val (finalList, startIdx) = expandSingleHitPlaylist(songs[0])
            MusicSearchLog.logSongList(reason, startIdx, songList = finalList)
            SearchResult.Found(finalList, position = startIdx, isRandom = false)
        }
    }

    /**
     * Kiểm tra repository có dữ liệu không; nếu trống thì auto-scan.
     */
    suspend fun ensureSongsAvailable() {
        // The library is loaded before the count is read. A scan runs only when the count is zero
        // or less.
        repository.ensureLibraryLoaded()
        val count = repository.songCount()
        if (count > 0) {
            return
        }
        val songs = scanMusicFilesSync()
        Log.d("MusicCollector", "Auto-scan th\u01B0 vi\u1EC7n nh\u1EA1c: ${songs.size} b\u00E0i")
    }

}
