/*
 * Declares the suspending song operations that SongDao_Impl carries out: whole-table and random
 * reads, lookups by one column or term, three multi-field searches, caller-built SQL, two per-song
 * updates keyed by path, and a batch write.
 */
package vn.ixlavel.myassistant.data.local.dao

import androidx.sqlite.db.SimpleSQLiteQuery
import vn.ixlavel.myassistant.data.local.entity.SongEntity

/**
 * Song queries; SongDao_Impl runs each one on a Room connection.
 */
interface SongDao {
    suspend fun getAllSongsOnce(): List<SongEntity>
    suspend fun getCount(): Int
    suspend fun getUnscannedSongs(): List<SongEntity>
    suspend fun getRandomSongs(limit: Int): List<SongEntity>
    suspend fun getByAlbum(album: String): List<SongEntity>
    suspend fun getByFolder(folder: String): List<SongEntity>
    suspend fun getByPath(path: String): SongEntity?
    suspend fun getByArtistPrefix(term: String): List<SongEntity>
    suspend fun getByTextPrefix(term: String): List<SongEntity>
    suspend fun getByTextCleanPrefix(term: String): List<SongEntity>
    suspend fun getByToken(token: String): List<SongEntity>
    suspend fun getByFileNamePrefix(term: String): List<SongEntity>
    suspend fun getByArtistNormPrefix(term: String): List<SongEntity>
    suspend fun getByAlbumNormPrefix(term: String): List<SongEntity>
    suspend fun getByAlbumPrefix(term: String): List<SongEntity>
    suspend fun getByTitlePrefix(term: String): List<SongEntity>
    /**
     * Each of title, artist and album may be null. They are passed unchanged to SongSearchQuery.
     */
    suspend fun searchByMetadata(title: String?, artist: String?, album: String?): List<SongEntity>
    suspend fun searchByNormalizedMetadata(title: String?, artist: String?, album: String?): List<SongEntity>
    suspend fun searchByPathMatch(title: String?, artist: String?, album: String?): List<SongEntity>
    suspend fun updateGainDb(path: String, gainDb: Float)
    suspend fun recordPlay(path: String, playedAt: Long)
    /**
     * The query's result must include the twelve text columns that songEntityFromStatement
     * requires, or reading the first row throws.
     */
    suspend fun rawQuery(query: SimpleSQLiteQuery): List<SongEntity>
    /**
     * Rows are written with INSERT OR REPLACE, so every stored column is overwritten, play
     * statistics included.
     */
    suspend fun upsertSongs(songs: List<SongEntity>)
}
