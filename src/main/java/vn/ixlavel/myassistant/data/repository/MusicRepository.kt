package vn.ixlavel.myassistant.data.repository

import android.content.Context
import android.util.Log
import androidx.sqlite.db.SimpleSQLiteQuery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vn.ixlavel.myassistant.MediaInfo
import vn.ixlavel.myassistant.MusicSearchLog
import vn.ixlavel.myassistant.Song
import vn.ixlavel.myassistant.data.local.DatabaseProvider
import vn.ixlavel.myassistant.data.local.SongFtsSchema
import vn.ixlavel.myassistant.data.local.TextNormalizer
import vn.ixlavel.myassistant.data.local.entity.ScanMetadataEntity
import vn.ixlavel.myassistant.data.local.entity.SongEntity
import vn.ixlavel.myassistant.data.local.migration.PrefsToRoomMigration
import vn.ixlavel.myassistant.data.local.toSongEntity
import vn.ixlavel.myassistant.data.local.toSongs

/**
 * Repository helper cho Room.
 */
class MusicRepository(context: Context) {

    companion object {
        private const val TAG = "MusicRepository"

        @Volatile
        private var instance: MusicRepository? = null

        /**
         * Double-checked locking gives a single instance. Only the first caller's context is used,
         * and only its applicationContext is kept.
         */
        fun getInstance(context: Context): MusicRepository =
            instance ?: synchronized(this) {
                instance ?: MusicRepository(context).also { instance = it }
            }
    }

    private val appContext = context.applicationContext
    internal val songDao = DatabaseProvider.getDatabase(appContext).getSongDao()
    private val scanMetadataDao = DatabaseProvider.getDatabase(appContext).getScanMetadataDao()
    /**
     * SupervisorJob keeps one failed recordPlay from cancelling the other launched writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Migrate prefs → Room (nếu cần), reindex, rồi trả về toàn bộ bài hát.
     */
    suspend fun ensureLibraryLoaded(): List<Song> {
        // Migration runs before reindexing so that rows imported from prefs also get search fields
        // before the list is read.
        PrefsToRoomMigration.migrateIfNeeded(appContext, songDao)
        reindexSearchFieldsIfNeeded()
        return songDao.getAllSongsOnce().toSongs()
    }

    suspend fun getByAlbum(album: String): List<Song> =
        songDao.getByAlbum(album).toSongs()

    suspend fun getByFolder(folder: String): List<Song> {
        // Backslashes become slashes and outer slashes are cut. For example, "\Music\Pop\" becomes
        // "Music/Pop", queried as the absolute folder "/Music/Pop". A path that is blank after
        // this, such as "/", returns empty without a query.
        val folderPath = folder.replace('\\', '/').trim('/')
        if (folderPath.isBlank()) return emptyList()
        return songDao.getByFolder("/$folderPath").toSongs()
    }

    /**
     * Get random songs, shuffled
     */
    suspend fun getRandom(limit: Int): List<Song> {
        val totalCount = songDao.getCount()
        if (totalCount == 0) return emptyList()
        // The limit is capped at the row count, and the result is shuffled again in memory.
        return songDao.getRandomSongs(kotlin.math.min(limit, totalCount)).toSongs().shuffled()
    }

    suspend fun songCount(): Int = songDao.getCount()

    suspend fun getUnscannedSongs(): List<Song> {
        val songs = songDao.getUnscannedSongs().toSongs()
        Log.d(TAG, "getUnscannedSongs: ${songs.size} bài")
        return songs
    }

    fun recordPlayAsync(path: String) {
        if (path.isBlank()) return
        scope.launch { songDao.recordPlay(path, System.currentTimeMillis()) }
    }

    // ===== Update Operations =====

    suspend fun reindexSearchFieldsIfNeeded() {
        val songs = songDao.getAllSongsOnce()
        // One row with an empty searchTokens but a non-empty title triggers a rewrite of every
        // row, not just the stale ones.
        val needsReindex = songs.any { it.searchTokens.isEmpty() && it.title.isNotEmpty() }
        if (!needsReindex) return

        // Reindex all songs with enhanced search fields
        val updatedEntities = songs.map { entity ->
            val song = Song(
                title = entity.title,
                artist = entity.artist,
                album = entity.album,
                duration = entity.duration,
                currentPlayPosition = entity.currentPlayPosition,
                path = entity.path
            )
            // The entity is rebuilt from the Song, so only the fields passed here and in copy()
            // carry over from the stored row. Any other stored column takes whatever toSongEntity
            // gives it.
            song.toSongEntity(
                lastPlayedAt = entity.lastPlayedAt,
                playCount = entity.playCount,
                gainDb = entity.gainDb,
                loudnessScanned = entity.loudnessScanned
            ).copy(
                currentPlayPosition = entity.currentPlayPosition // giữ vị trí phát
            )
        }
        songDao.upsertSongs(updatedEntities)
        Log.d(TAG, "Reindexed ${songs.size} songs with enhanced search fields")
    }

    /**
     * Replace all songs after scan
     */
    suspend fun replaceAllSongs(songs: ArrayList<Song>) {
        // Preserve playback history on overwrite.
        val existing = songDao.getAllSongsOnce().associate {
            it.path to LoudnessPreserve(it.lastPlayedAt, it.playCount, it.gainDb, it.loudnessScanned, it.currentPlayPosition)
        }

        // Songs with no stored row for their path start with zero plays, no last-played time, 0 dB
        // gain and loudness marked unscanned. Known paths keep their old history, gain and resume
        // position, because a scan yields metadata only.
        val entities = songs.map { song ->
            val prev = existing[song.path]
            song.toSongEntity(
                lastPlayedAt = prev?.lastPlayedAt ?: 0L,
                playCount = prev?.playCount ?: 0,
                // Scan chỉ có metadata — không có gain; giữ loudness cũ.
                gainDb = prev?.gainDb ?: 0f,
                loudnessScanned = prev?.loudnessScanned ?: false
            ).copy(currentPlayPosition = prev?.currentPlayPosition ?: song.currentPlayPosition)
        }

        // Clear old data before inserting the new list
        val database = DatabaseProvider.getDatabase(appContext)
        withContext(Dispatchers.IO) {
            // Only the songs table is emptied, so saved addresses stay. The FTS delete trigger is
            // dropped for the bulk delete, songs_fts is cleared on its own and the triggers are
            // made again. Play history is read into `existing` before this call and scan metadata
            // is written again afterwards.
            database.runInTransaction(Runnable {
                val db = database.openHelper.writableDatabase
                db.execSQL("DROP TRIGGER IF EXISTS songs_fts_delete")
                db.execSQL("DELETE FROM songs")
                db.execSQL("DELETE FROM songs_fts")
                SongFtsSchema.createTriggers(db)
            })
        }

        // An empty scan still clears the library, and the scan metadata then records 0 songs.
        if (entities.isNotEmpty()) {
            songDao.upsertSongs(entities)
        }

        // Update scan metadata
        scanMetadataDao.insert(
            ScanMetadataEntity(
                songCount = entities.size,
                lastScanTime = System.currentTimeMillis()
            )
        )

        Log.d(TAG, "Saved ${entities.size} songs to Room")
    }

    /**
     * Search songs by path matching
     */
    suspend fun searchByPath(mediaInfo: MediaInfo): List<Song> {
        val titleLower = mediaInfo.title?.let { TextNormalizer.normalizeForPathMatch(it) }
        val artistLower = mediaInfo.artist?.let { TextNormalizer.normalizeForPathMatch(it) }
        val albumLower = mediaInfo.album?.let { TextNormalizer.normalizeForPathMatch(it) }

        // With title, artist and album all null, no query is made. The ranker then gets title,
        // else artist, else album as its query.
        if (titleLower == null && artistLower == null && albumLower == null) {
            return emptyList()
        }

        val candidates = songDao.searchByPathMatch(titleLower, artistLower, albumLower)
        val ranked = MusicSearchRanker.rank(
            entities = candidates,
            query = mediaInfo.title ?: mediaInfo.artist ?: mediaInfo.album ?: "",
            field = SearchField.ALL
        )
        return ranked.toSongs()
    }

    /**
     * Search entry.
     *
     * Pipeline:
     *  1. Clean noise
     *  2. Normalize for search
     *  3. Build FTS query from tokens
     *  4. FTS search
     *  5. Metadata queries, field-specific prefix queries, path match and token-AND query
     *  6. Ranker: score ALL candidates using SearchField-aware ranking
     *
     * Caller passes the full raw text; noise removal is always done here.
     */
    suspend fun searchRanked(term: String, field: SearchField): List<Song> {
        if (term.isBlank()) return emptyList()

        // Every step writes into this map keyed by path, so a song found by several queries is
        // ranked once.
        val combined = mutableMapOf<String, SongEntity>() // dedup by path

        // Step 1: Clean noise first
        val cleaned = TextNormalizer.cleanMetadata(term)
        
        // Step 2: Normalize for search
        val normalized = TextNormalizer.normalizeForSearch(cleaned)

        // Step 3: FTS query
        // Build FTS query from tokens - each token becomes a prefix match
        val tokens = TextNormalizer.tokenizeForSearch(normalized)
            .map { it.replace("\"", "").trim() }
            .filter { it.length >= 2 }
            .take(6)
        
        // Each kept token becomes a prefix term. For example, tokens "son", "tung" give "son*
        // tung*". Quotes are stripped, tokens shorter than 2 chars are dropped, and at most 6 are
        // used.
        val ftsQuery = if (tokens.isEmpty()) null else tokens.joinToString(" ") { "$it*" }

        MusicSearchLog.logDebug("repository.searchRanked term=\"$term\" field=$field")
        MusicSearchLog.logDebug("  cleaned=\"$cleaned\"")
        MusicSearchLog.logDebug("  normalized=\"$normalized\"")
        MusicSearchLog.logDebug("  ftsQuery=${ftsQuery ?: "(none)"}")

        // Step 4: FTS search
        if (ftsQuery != null) {
            // A MATCH expression that FTS rejects throws here. The error is only logged, and the
            // metadata, prefix, path and token steps still run. FTS contributes at most 150 rows.
            try {
                val query = SimpleSQLiteQuery(
                    """
                    SELECT songs.* FROM songs
                    INNER JOIN songs_fts ON songs.rowid = songs_fts.rowid
                    WHERE songs_fts MATCH ?
                    LIMIT 150
                    """.trimIndent(),
                    arrayOf(ftsQuery)
                )
                songDao.rawQuery(query).forEach { combined[it.path] = it }
            } catch (e: Exception) {
                Log.w(TAG, "FTS search failed for '$ftsQuery': ${e.message}")
                Log.d("MusicSearch", "FTS failed: ${e.message ?: "unknown"}")
            }
        }

        // Step 5: Metadata queries on the raw and the normalized term
        val raw = when (field) {
            SearchField.TITLE -> MediaInfo(title = term)
            SearchField.ARTIST -> MediaInfo(artist = term)
            SearchField.ALBUM -> MediaInfo(album = term)
            SearchField.ALL -> MediaInfo(title = term, artist = term, album = term)
        }
        val norm = when (field) {
            SearchField.TITLE -> MediaInfo(title = normalized)
            SearchField.ARTIST -> MediaInfo(artist = normalized)
            SearchField.ALBUM -> MediaInfo(album = normalized)
            SearchField.ALL -> MediaInfo(title = normalized, artist = normalized, album = normalized)
        }

        songDao.searchByMetadata(
            title = raw.title,
            artist = raw.artist,
            album = raw.album
        ).forEach { combined[it.path] = it }

        songDao.searchByNormalizedMetadata(
            title = norm.title,
            artist = norm.artist,
            album = norm.album
        ).forEach { combined[it.path] = it }

        // Field-specific prefix queries
        when (field) {
            SearchField.TITLE -> {
                songDao.getByTitlePrefix(term).forEach { combined[it.path] = it }
                songDao.getByTextPrefix(normalized).forEach { combined[it.path] = it }
                songDao.getByTextCleanPrefix(normalized).forEach { combined[it.path] = it }
                songDao.getByFileNamePrefix(normalized).forEach { combined[it.path] = it }
            }
            SearchField.ARTIST -> {
                songDao.getByArtistPrefix(term).forEach { combined[it.path] = it }
                songDao.getByArtistNormPrefix(normalized).forEach { combined[it.path] = it }
            }
            SearchField.ALBUM -> {
                songDao.getByAlbumPrefix(term).forEach { combined[it.path] = it }
                songDao.getByAlbumNormPrefix(normalized).forEach { combined[it.path] = it }
            }
            SearchField.ALL -> {
                songDao.getByTitlePrefix(term).forEach { combined[it.path] = it }
                songDao.getByArtistPrefix(term).forEach { combined[it.path] = it }
                songDao.getByAlbumPrefix(term).forEach { combined[it.path] = it }
                songDao.getByTextPrefix(normalized).forEach { combined[it.path] = it }
                songDao.getByArtistNormPrefix(normalized).forEach { combined[it.path] = it }
                songDao.getByAlbumNormPrefix(normalized).forEach { combined[it.path] = it }
                songDao.getByTextCleanPrefix(normalized).forEach { combined[it.path] = it }
                songDao.getByFileNamePrefix(normalized).forEach { combined[it.path] = it }
            }
        }

        // Step 6: Path match
        val pathTitle = raw.title?.let { TextNormalizer.normalizeForPathMatch(it) }
        val pathArtist = raw.artist?.let { TextNormalizer.normalizeForPathMatch(it) }
        val pathAlbum = raw.album?.let { TextNormalizer.normalizeForPathMatch(it) }
        songDao.searchByPathMatch(pathTitle, pathArtist, pathAlbum)
            .forEach { combined[it.path] = it }

        // Step 7: Token-AND DB query
        val queryTokens = TextNormalizer.tokenizeForSearch(cleaned)
        // Only the first token is queried in the DB. With 2 or more tokens, a row is kept only if
        // every token appears in its searchTokens. These tokens come from the cleaned text, not
        // the normalized one, and no length filter is applied. Zero tokens skip this step.
        when {
            queryTokens.size == 1 ->
                songDao.getByToken(queryTokens.first()).forEach { combined[it.path] = it }
            queryTokens.size >= 2 -> {
                songDao.getByToken(queryTokens.first())
                    .filter { song -> queryTokens.all { it in song.searchTokens } }
                    .forEach { combined[it.path] = it }
            }
        }

        // Step 8: Run ranker on all candidates
        if (combined.isNotEmpty()) {
            val candidates = combined.values.toList()
            MusicSearchLog.logDebug("repository candidates=${candidates.size}")
            // The ranker scores against the original term, not the cleaned or normalized form.
            val ranked = MusicSearchRanker.rank(candidates, term, field)
            MusicSearchLog.logSongList("repository ranked", songList = ranked.toSongs())
            return ranked.toSongs()
        }

        MusicSearchLog.logDebug("repository candidates=0")
        return emptyList()
    }

    /**
     * Lưu gain đã tính cho từng bài vào DB.
     */
    suspend fun updateLoudnessGains(results: List<Pair<String, Float>>) {
        Log.d(TAG, "updateLoudnessGains: ${results.size} bài")
        results.forEach { (path, gainDb) ->
            songDao.updateGainDb(path, gainDb)
            Log.v(TAG, "  saved path=${path.substringAfterLast('/')} gainDb=${"%.1f".format(gainDb)}")
        }
    }

    /**
     * Đọc gain đã lưu của 1 bài (đơn vị dB).
     * Trả về 0f nếu không tìm thấy.
     */
    suspend fun getGainDb(path: String): Float {
        val entity = songDao.getByPath(path)
        // A missing row gives 0f, the same value an unscanned song carries.
        val gain = entity?.gainDb ?: 0f
        Log.v(TAG, "getGainDb path=${path.substringAfterLast('/')} scanned=${entity?.loudnessScanned} gainDb=${"%.1f".format(gain)}")
        return gain
    }

    data class LoudnessPreserve(
        val lastPlayedAt: Long,
        val playCount: Int,
        val gainDb: Float,
        val loudnessScanned: Boolean,
        val currentPlayPosition: Long
    )
}
