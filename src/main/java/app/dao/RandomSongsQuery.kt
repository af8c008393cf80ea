/*
 * Reads a random sample of rows from the songs table and turns each row into a SongEntity. A
 * caller creates it with a row count and invokes it with an open SQLiteConnection. The single
 * invoke prepares the statement, binds the count, resolves every column position once, then steps
 * through the rows building one entity per row. The statement belongs to invoke and is closed on
 * every exit, including when a lookup or read throws, so the caller only manages the connection.
 */
package app.dao

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import vn.ixlavel.myassistant.data.local.entity.SongEntity

/**
 * limit is bound as the SQL LIMIT value. A limit of 0 yields an empty list, a value above the row
 * count yields every row, and SQLite treats a negative value as no limit.
 */
class RandomSongsQuery(val limit: Int) : Function1<SQLiteConnection, List<SongEntity>> {
  public override fun invoke(_connection: SQLiteConnection): List<SongEntity> {
    // ORDER BY RANDOM() gives each row a fresh random key on every execution, so two calls with
    // the same limit usually return different songs in different orders. SQLite has to score every
    // row before it trims the result to the limit.
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM songs ORDER BY RANDOM() LIMIT ?")
    try {
      var _argIndex: Int = 1
      // Placeholders are numbered from 1, and the LIMIT is the only placeholder in this query.
      _stmt.bindLong(_argIndex, limit.toLong())
      // Column positions are resolved by name once, before the loop, so each row is read by index.
      // getColumnIndexOrThrow throws if the result lacks any of these columns, which aborts the
      // query before any row is read.
      val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
      val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
      val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
      val _columnIndexOfCurrentPlayPosition: Int = getColumnIndexOrThrow(_stmt, "currentPlayPosition")
      val _columnIndexOfTitleNormalized: Int = getColumnIndexOrThrow(_stmt, "titleNormalized")
      val _columnIndexOfTitleCleanNormalized: Int = getColumnIndexOrThrow(_stmt, "titleCleanNormalized")
      val _columnIndexOfTitleSegmentsNormalized: Int = getColumnIndexOrThrow(_stmt, "titleSegmentsNormalized")
      val _columnIndexOfArtistNormalized: Int = getColumnIndexOrThrow(_stmt, "artistNormalized")
      val _columnIndexOfAlbumNormalized: Int = getColumnIndexOrThrow(_stmt, "albumNormalized")
      val _columnIndexOfSearchTokens: Int = getColumnIndexOrThrow(_stmt, "searchTokens")
      val _columnIndexOfFileNameNormalized: Int = getColumnIndexOrThrow(_stmt, "fileNameNormalized")
      val _columnIndexOfFolderNameNormalized: Int = getColumnIndexOrThrow(_stmt, "folderNameNormalized")
      val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
      val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
      val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
      val _columnIndexOfGainDb: Int = getColumnIndexOrThrow(_stmt, "gainDb")
      val _columnIndexOfLoudnessScanned: Int = getColumnIndexOrThrow(_stmt, "loudnessScanned")
      val _result: MutableList<SongEntity> = mutableListOf()
      // step() returns true while a row is available and false once the result set is exhausted,
      // so an empty table returns an empty list rather than failing.
      while (_stmt.step()) {
        val _item: SongEntity
        val _tmpPath: String
        _tmpPath = _stmt.getText(_columnIndexOfPath)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpArtist: String
        _tmpArtist = _stmt.getText(_columnIndexOfArtist)
        val _tmpAlbum: String
        _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
        val _tmpDuration: Long
        _tmpDuration = _stmt.getLong(_columnIndexOfDuration)
        val _tmpCurrentPlayPosition: Long
        _tmpCurrentPlayPosition = _stmt.getLong(_columnIndexOfCurrentPlayPosition)
        val _tmpTitleNormalized: String
        _tmpTitleNormalized = _stmt.getText(_columnIndexOfTitleNormalized)
        val _tmpTitleCleanNormalized: String
        _tmpTitleCleanNormalized = _stmt.getText(_columnIndexOfTitleCleanNormalized)
        val _tmpTitleSegmentsNormalized: String
        _tmpTitleSegmentsNormalized = _stmt.getText(_columnIndexOfTitleSegmentsNormalized)
        val _tmpArtistNormalized: String
        _tmpArtistNormalized = _stmt.getText(_columnIndexOfArtistNormalized)
        val _tmpAlbumNormalized: String
        _tmpAlbumNormalized = _stmt.getText(_columnIndexOfAlbumNormalized)
        val _tmpSearchTokens: String
        _tmpSearchTokens = _stmt.getText(_columnIndexOfSearchTokens)
        val _tmpFileNameNormalized: String
        _tmpFileNameNormalized = _stmt.getText(_columnIndexOfFileNameNormalized)
        val _tmpFolderNameNormalized: String
        _tmpFolderNameNormalized = _stmt.getText(_columnIndexOfFolderNameNormalized)
        val _tmpLastModified: Long
        _tmpLastModified = _stmt.getLong(_columnIndexOfLastModified)
        val _tmpLastPlayedAt: Long
        _tmpLastPlayedAt = _stmt.getLong(_columnIndexOfLastPlayedAt)
        val _tmpPlayCount: Int
        // playCount is read as a 64-bit integer and narrowed with toInt(), which keeps only the
        // low 32 bits of values outside the Int range.
        _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
        val _tmpGainDb: Float
        // gainDb is read as a double and narrowed to Float. For example, -6.25 stays exact, while
        // values that need more than float precision are rounded.
        _tmpGainDb = _stmt.getDouble(_columnIndexOfGainDb).toFloat()
        val _tmpLoudnessScanned: Boolean
        // loudnessScanned is stored as an integer flag: 1 becomes true and 0 becomes false.
        _tmpLoudnessScanned = _stmt.getLong(_columnIndexOfLoudnessScanned).toInt() != 0
        // The constructor arguments are positional, so their order has to follow SongEntity's
        // parameter order. Swapping two String columns would still compile but would put data in
        // the wrong fields.
        _item =
            SongEntity(_tmpPath,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpDuration,_tmpCurrentPlayPosition,_tmpTitleNormalized,_tmpTitleCleanNormalized,_tmpTitleSegmentsNormalized,_tmpArtistNormalized,_tmpAlbumNormalized,_tmpSearchTokens,_tmpFileNameNormalized,_tmpFolderNameNormalized,_tmpLastModified,_tmpLastPlayedAt,_tmpPlayCount,_tmpGainDb,_tmpLoudnessScanned)
        _result.add(_item)
      }
      return _result
    } finally {
      // Closing in finally releases the statement even when a column lookup or step throws, and
      // the list already built is returned unaffected.
      _stmt.close()
    }
  }
}
