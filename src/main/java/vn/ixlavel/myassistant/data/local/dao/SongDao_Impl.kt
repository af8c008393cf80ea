/*
 * Implements SongDao on Room, running every operation through performSuspending. Reads use a
 * read-only connection without a transaction; writes use a writable connection inside one. Writes
 * go through SongInsertAdapter, which binds all nineteen columns, or through the update actions.
 * Most reads delegate to shared action classes chosen by a number. rawQuery prepares the caller's
 * SQL itself and turns each row into a SongEntity with songEntityFromStatement, which looks
 * columns up by name, so the binding order and the reading order are independent.
 */
package vn.ixlavel.myassistant.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndex
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SimpleSQLiteQuery

import app.dao.DaoQueryAction
import app.dao.RandomSongsQuery
import app.dao.SongAddressQuery
import app.dao.SongSearchQuery
import app.dao.UpdateGainDb
import app.dao.UpdatePlaybackStats
import vn.ixlavel.myassistant.data.local.entity.SongEntity

/**
 * Covers the List casts on performSuspending's result, which check only the List type at runtime.
 */
@Suppress("UNCHECKED_CAST")
class SongDao_Impl(
    db: RoomDatabase,
) : SongDao {
    val __db: RoomDatabase = db

    /**
     * One adapter instance serves every upsertSongs call, and its query and binding are fixed.
     */
    val __songEntityInsertAdapter = SongInsertAdapter()

    class SongInsertAdapter : EntityInsertAdapter<SongEntity>() {
        // OR REPLACE overwrites a conflicting row as a whole. playCount, lastPlayedAt, gainDb and
        // loudnessScanned therefore take the entity's values, so the stored values are lost unless
        // the entity already carries them.
        public override fun createQuery(): String =
            "INSERT OR REPLACE INTO `songs` (`path`,`title`,`artist`,`album`,`duration`,`currentPlayPosition`,`titleNormalized`,`titleCleanNormalized`,`titleSegmentsNormalized`,`artistNormalized`,`albumNormalized`,`searchTokens`,`fileNameNormalized`,`folderNameNormalized`,`lastModified`,`lastPlayedAt`,`playCount`,`gainDb`,`loudnessScanned`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

        // Indexes are 1-based and must stay in step with the column list in createQuery. Adding a
        // column needs a name, a placeholder and a bind here.
        public override fun bind(statement: SQLiteStatement, entity: SongEntity) {
            statement.bindText(index = 1, value = entity.path)
            statement.bindText(index = 2, value = entity.title)
            statement.bindText(index = 3, value = entity.artist)
            statement.bindText(index = 4, value = entity.album)
            statement.bindLong(index = 5, value = entity.duration)
            statement.bindLong(index = 6, value = entity.currentPlayPosition)
            statement.bindText(index = 7, value = entity.titleNormalized)
            statement.bindText(index = 8, value = entity.titleCleanNormalized)
            statement.bindText(index = 9, value = entity.titleSegmentsNormalized)
            statement.bindText(index = 10, value = entity.artistNormalized)
            statement.bindText(index = 11, value = entity.albumNormalized)
            statement.bindText(index = 12, value = entity.searchTokens)
            statement.bindText(index = 13, value = entity.fileNameNormalized)
            statement.bindText(index = 14, value = entity.folderNameNormalized)
            statement.bindLong(index = 15, value = entity.lastModified)
            statement.bindLong(index = 16, value = entity.lastPlayedAt)
            // SQLite integers are 64-bit, so the Int is widened.
            statement.bindLong(index = 17, value = entity.playCount.toLong())
            // gainDb goes in as a double, and songEntityFromStatement narrows it back to Float, so
            // a Float value round-trips unchanged.
            statement.bindDouble(index = 18, value = entity.gainDb.toDouble())
            // Stored as 1 or 0, and the reader treats any nonzero value as true.
            statement.bindLong(index = 19, value = if (entity.loudnessScanned) 1L else 0L)
        }
    }

    /**
     * All songs are inserted in one transaction. An exception from any row leaves it uncommitted
     * and propagates to the caller, and an empty list writes nothing.
     */
    override suspend fun upsertSongs(songs: List<SongEntity>) {
        performSuspending(__db, false, true) { connection ->
            __songEntityInsertAdapter.insert(connection, songs)
        }
    }

    override suspend fun rawQuery(query: SimpleSQLiteQuery): List<SongEntity> {
        // copyFrom takes both the SQL and the bound arguments of the SimpleSQLiteQuery. This
        // conversion happens before a connection is acquired.
        val rawQuery: RoomRawQuery = RoomSQLiteQuery.copyFrom(query).toRoomRawQuery()
        val sql: String = rawQuery.sql
        return performSuspending(__db, true, false) { connection ->
            val statement = connection.prepare(sql)
            try {
                // Applies the caller's arguments to the placeholders before the first step.
                rawQuery.getBindingFunction().invoke(statement)
                val result = mutableListOf<SongEntity>()
                // step returns false once the rows run out, so a query with no matches returns an
                // empty list.
                while (statement.step()) {
                    // Each row is mapped by column name, so the SELECT's column order does not
                    // matter. A missing required column aborts the whole query.
                    result.add(songEntityFromStatement(statement))
                }
                result
            } finally {
                statement.close()
            }
        }
    }


    // Reads run without a transaction, the two UPDATEs inside one.
    override suspend fun getAllSongsOnce(): List<SongEntity> =
        performSuspending(__db, true, false, DaoQueryAction(7)) as List<SongEntity>

    /**
     * This class passes DaoQueryAction numbers 5, 6 and 7 and AddressDao_Impl passes 0 to 4, one
     * number per method.
     */
    override suspend fun getCount(): Int =
        performSuspending(__db, true, false, DaoQueryAction(5)) as Int

    override suspend fun getUnscannedSongs(): List<SongEntity> =
        performSuspending(__db, true, false, DaoQueryAction(6)) as List<SongEntity>

    /**
     * No cast is needed, because the result type comes from RandomSongsQuery; limit is passed
     * through as given.
     */
    override suspend fun getRandomSongs(limit: Int): List<SongEntity> =
        performSuspending(__db, true, false, RandomSongsQuery(limit))

    /**
     * getByAlbum and getByFolder use kinds 7 and 13 through the same helper as the term lookups
     * below.
     */
    override suspend fun getByAlbum(album: String): List<SongEntity> = bySongQuery(album, 7)

    override suspend fun getByFolder(folder: String): List<SongEntity> = bySongQuery(folder, 13)

    /**
     * Called directly rather than through bySongQuery, because here the result is a single
     * SongEntity or null, and bySongQuery's List cast would fail on either.
     */
    override suspend fun getByPath(path: String): SongEntity? =
        performSuspending(__db, true, false, SongAddressQuery(path, 8)) as SongEntity?

    override suspend fun getByArtistPrefix(term: String): List<SongEntity> = bySongQuery(term, 3)

    override suspend fun getByTextPrefix(term: String): List<SongEntity> = bySongQuery(term, 4)

    override suspend fun getByTextCleanPrefix(term: String): List<SongEntity> = bySongQuery(term, 5)

    override suspend fun getByToken(token: String): List<SongEntity> = bySongQuery(token, 6)

    override suspend fun getByFileNamePrefix(term: String): List<SongEntity> = bySongQuery(term, 9)

    override suspend fun getByArtistNormPrefix(term: String): List<SongEntity> = bySongQuery(term, 10)

    override suspend fun getByAlbumNormPrefix(term: String): List<SongEntity> = bySongQuery(term, 11)

    override suspend fun getByAlbumPrefix(term: String): List<SongEntity> = bySongQuery(term, 12)

    override suspend fun getByTitlePrefix(term: String): List<SongEntity> = bySongQuery(term, 14)

    /**
     * The first SongSearchQuery argument, 0, 1 or 2, is the only difference between the three
     * searches.
     */
    override suspend fun searchByMetadata(title: String?, artist: String?, album: String?): List<SongEntity> =
        performSuspending(__db, true, false, SongSearchQuery(0, title, artist, album))

    override suspend fun searchByNormalizedMetadata(title: String?, artist: String?, album: String?): List<SongEntity> =
        performSuspending(__db, true, false, SongSearchQuery(1, title, artist, album))

    override suspend fun searchByPathMatch(title: String?, artist: String?, album: String?): List<SongEntity> =
        performSuspending(__db, true, false, SongSearchQuery(2, title, artist, album))

    /**
     * Runs on a writable connection inside a transaction. The FTS update trigger fires only if the
     * statement sets one of the four indexed columns.
     */
    override suspend fun updateGainDb(path: String, gainDb: Float) {
        performSuspending(__db, false, true, UpdateGainDb(path, gainDb))
    }

    /**
     * Uses the same write mode as updateGainDb, and playedAt is handed to UpdatePlaybackStats
     * unchanged.
     */
    override suspend fun recordPlay(path: String, playedAt: Long) {
        performSuspending(__db, false, true, UpdatePlaybackStats(path, playedAt))
    }

    /**
     * Used by eleven lookups, covering SongAddressQuery kinds 3 to 14 except 8. Each is read-only,
     * and its result is cast to List.
     */
    private suspend fun bySongQuery(argument: String, kind: Int): List<SongEntity> =
        performSuspending(__db, true, false, SongAddressQuery(argument, kind)) as List<SongEntity>

    companion object {
        // Reads a SongEntity from the current row; missing optional columns fall back to defaults.
        @JvmStatic
        fun songEntityFromStatement(statement: SQLiteStatement): SongEntity {
            // getColumnIndex finds a column by name in the result and returns -1 when it is
            // absent, so the columns may come in any order.
            val pathIndex = getColumnIndex(statement, "path")
            val titleIndex = getColumnIndex(statement, "title")
            val artistIndex = getColumnIndex(statement, "artist")
            val albumIndex = getColumnIndex(statement, "album")
            val durationIndex = getColumnIndex(statement, "duration")
            val currentPlayPositionIndex = getColumnIndex(statement, "currentPlayPosition")
            val titleNormalizedIndex = getColumnIndex(statement, "titleNormalized")
            val titleCleanNormalizedIndex = getColumnIndex(statement, "titleCleanNormalized")
            val titleSegmentsNormalizedIndex = getColumnIndex(statement, "titleSegmentsNormalized")
            val artistNormalizedIndex = getColumnIndex(statement, "artistNormalized")
            val albumNormalizedIndex = getColumnIndex(statement, "albumNormalized")
            val searchTokensIndex = getColumnIndex(statement, "searchTokens")
            val fileNameNormalizedIndex = getColumnIndex(statement, "fileNameNormalized")
            val folderNameNormalizedIndex = getColumnIndex(statement, "folderNameNormalized")
            val lastModifiedIndex = getColumnIndex(statement, "lastModified")
            val lastPlayedAtIndex = getColumnIndex(statement, "lastPlayedAt")
            val playCountIndex = getColumnIndex(statement, "playCount")
            val gainDbIndex = getColumnIndex(statement, "gainDb")
            val loudnessScannedIndex = getColumnIndex(statement, "loudnessScanned")

            // path, title, artist, album and the eight normalized text columns are required, and
            // the first absent one in this order throws. For example, SELECT path, title FROM
            // songs fails on artist.
            if (pathIndex == -1) {
                throw IllegalStateException("Missing value for a NON-NULL column 'path', found NULL value instead.")
            }
            val path = statement.getText(pathIndex)
            if (titleIndex == -1) {
                throw IllegalStateException("Missing value for a NON-NULL column 'title', found NULL value instead.")
            }
            val title = statement.getText(titleIndex)
            if (artistIndex == -1) {
                throw IllegalStateException("Missing value for a NON-NULL column 'artist', found NULL value instead.")
            }
            val artist = statement.getText(artistIndex)
            if (albumIndex == -1) {
                throw IllegalStateException("Missing value for a NON-NULL column 'album', found NULL value instead.")
            }
            val album = statement.getText(albumIndex)
            // The numeric columns are optional and fall back to 0, so a query that selects only
            // the text columns still yields an entity with zero duration and play position.
            val duration = if (durationIndex == -1) 0L else statement.getLong(durationIndex)
            val currentPlayPosition =
                if (currentPlayPositionIndex == -1) 0L else statement.getLong(currentPlayPositionIndex)
            if (titleNormalizedIndex == -1) {
                throw IllegalStateException("Missing value for a NON-NULL column 'titleNormalized', found NULL value instead.")
            }
            val titleNormalized = statement.getText(titleNormalizedIndex)
            if (titleCleanNormalizedIndex == -1) {
                throw IllegalStateException("Missing value for a NON-NULL column 'titleCleanNormalized', found NULL value instead.")
            }
            val titleCleanNormalized = statement.getText(titleCleanNormalizedIndex)
            if (titleSegmentsNormalizedIndex == -1) {
                throw IllegalStateException("Missing value for a NON-NULL column 'titleSegmentsNormalized', found NULL value instead.")
            }
            val titleSegmentsNormalized = statement.getText(titleSegmentsNormalizedIndex)
            if (artistNormalizedIndex == -1) {
                throw IllegalStateException("Missing value for a NON-NULL column 'artistNormalized', found NULL value instead.")
            }
            val artistNormalized = statement.getText(artistNormalizedIndex)
            if (albumNormalizedIndex == -1) {
                throw IllegalStateException("Missing value for a NON-NULL column 'albumNormalized', found NULL value instead.")
            }
            val albumNormalized = statement.getText(albumNormalizedIndex)
            if (searchTokensIndex == -1) {
                throw IllegalStateException("Missing value for a NON-NULL column 'searchTokens', found NULL value instead.")
            }
            val searchTokens = statement.getText(searchTokensIndex)
            if (fileNameNormalizedIndex == -1) {
                throw IllegalStateException("Missing value for a NON-NULL column 'fileNameNormalized', found NULL value instead.")
            }
            val fileNameNormalized = statement.getText(fileNameNormalizedIndex)
            if (folderNameNormalizedIndex == -1) {
                throw IllegalStateException("Missing value for a NON-NULL column 'folderNameNormalized', found NULL value instead.")
            }
            val folderNameNormalized = statement.getText(folderNameNormalizedIndex)
            val lastModified = if (lastModifiedIndex == -1) 0L else statement.getLong(lastModifiedIndex)
            // The test is written the other way round, but the result is the same: 0 when the
            // column is absent.
            val lastPlayedAt = if (lastPlayedAtIndex != -1) statement.getLong(lastPlayedAtIndex) else 0L
            // toInt keeps the low 32 bits of the stored Long.
            val playCount = if (playCountIndex == -1) 0 else statement.getLong(playCountIndex).toInt()
            val gainDb = if (gainDbIndex == -1) 0.0f else statement.getDouble(gainDbIndex).toFloat()
            // False when the column is absent. Otherwise a stored value such as 1 or 2 reads as
            // true.
            val loudnessScanned =
                loudnessScannedIndex != -1 && statement.getLong(loudnessScannedIndex).toInt() != 0
            // The arguments are positional, so they must follow SongEntity's parameter order. Many
            // neighbouring arguments are Strings or Longs, so a swap among them would compile and
            // silently misplace values.
            return SongEntity(
                path,
                title,
                artist,
                album,
                duration,
                currentPlayPosition,
                titleNormalized,
                titleCleanNormalized,
                titleSegmentsNormalized,
                artistNormalized,
                albumNormalized,
                searchTokens,
                fileNameNormalized,
                folderNameNormalized,
                lastModified,
                lastPlayedAt,
                playCount,
                gainDb,
                loudnessScanned,
            )
        }
    }
}
