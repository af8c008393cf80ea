/*
 * Turns a query kind and one string argument into either a database read or a text merge, and
 * works as a function object whose single invoke call takes an open SQLiteConnection or a String.
 * For the database kinds, each branch prepares its own SQL, binds argument to every placeholder
 * and looks up the result columns by name. It then steps the cursor into AddressEntity or
 * SongEntity values or a Boolean, and closes the statement in a finally block. Calls share no
 * state except the two constructor values, so repeated calls on one instance run the same query
 * with the same argument. The caller must pass the input type that matches queryKind and must cast
 * the Any? result itself.
 */
package app.dao

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import vn.ixlavel.myassistant.data.local.entity.AddressEntity
import vn.ixlavel.myassistant.data.local.entity.SongEntity

/**
 * Runs one fixed query picked by queryKind, with argument as the only bound value. Kinds 0 and 8
 * return one entity or null, 1 and 2 return a Boolean, and the other kinds up to 14 return a
 * MutableList<SongEntity>. Any other kind treats the input as text and returns argument, that
 * text, or the two joined.
 */
class SongAddressQuery(private val argument: String, private val queryKind: Int) : (Any?) -> Any? {
  /**
   * Dispatches only on queryKind and casts o inside each branch instead of checking it first. A
   * null or mismatched o therefore throws from here as a cast failure: kinds 0 to 14 need a
   * connection and every other kind needs a String. Every database branch returns from inside its
   * try, so the finally close runs before the value reaches the caller.
   */
  override operator fun invoke(o: Any?): Any? {
    // Kinds are matched exactly. Negative values and anything above 14 go to the text branch at
    // the end without raising an error, so a wrong kind passed together with a connection fails
    // only at the String cast there.
    when (queryKind) {
      // Looks up an address by name and returns AddressEntity?: one row whose name matches
      // argument ignoring ASCII case, or null when no row matches.
      0 -> {
     // A failed cast throws before any statement is prepared, so on that path there is nothing to
     // close.
     val _connection = o as SQLiteConnection
     // LIMIT 1 with no ORDER BY means that when several addresses share a name that differs only
     // in ASCII case, SQLite's scan order decides which one is returned. NOCASE folds only ASCII
     // letters, so 'HOME' matches 'home', but accented letters must match exactly.
     val _sql: String = "SELECT * FROM addresses WHERE name = ? COLLATE NOCASE LIMIT 1"
     // The statement is prepared outside the try, so a prepare failure such as a missing table
     // throws without reaching the finally, and no statement exists to close.
     val _stmt: SQLiteStatement = _connection.prepare(_sql)
     try {
       // SQLite placeholders are numbered from 1, and this query has a single placeholder, which
       // receives the name.
       val _argIndex: Int = 1
       _stmt.bindText(_argIndex, argument)
       // Column positions are found by name once, before any step, so the mapping does not depend
       // on the column order that SELECT * returns. A missing column throws here, and the finally
       // still closes the statement.
       val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
       val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
       val _columnIndexOfAddress: Int = getColumnIndexOrThrow(_stmt, "address")
       val _columnIndexOfCoordinates: Int = getColumnIndexOrThrow(_stmt, "coordinates")
       val _columnIndexOfNameNormalized: Int = getColumnIndexOrThrow(_stmt, "nameNormalized")
       // Declared without a value, so each branch of the if below must assign it exactly once
       // before the return.
       val _result: AddressEntity?
       if (_stmt.step()) {
         val _tmpId: Long
         _tmpId = _stmt.getLong(_columnIndexOfId)
         val _tmpName: String
         _tmpName = _stmt.getText(_columnIndexOfName)
         val _tmpAddress: String
         _tmpAddress = _stmt.getText(_columnIndexOfAddress)
         val _tmpCoordinates: String
         _tmpCoordinates = _stmt.getText(_columnIndexOfCoordinates)
         val _tmpNameNormalized: String
         _tmpNameNormalized = _stmt.getText(_columnIndexOfNameNormalized)
         // The arguments follow the order id, name, address, coordinates, nameNormalized and must
         // stay aligned with AddressEntity's parameters. Four of them are Strings, so swapping two
         // would still compile but would put text into the wrong fields.
         _result = AddressEntity(_tmpId,_tmpName,_tmpAddress,_tmpCoordinates,_tmpNameNormalized)
       } else {
         _result = null
       }
       // Returning inside the try still runs the finally block, so the statement is closed before
       // the caller receives the entity or null.
       return _result
     } finally {
       // Releases the prepared statement on every path out of the try, including exceptions thrown
       // while binding, looking up columns or reading values.
       _stmt.close()
     }
      }
      // Checks whether any address row has exactly this address text and returns a Boolean rather
      // than an entity.
      1 -> {
     // Casts the same way as every other database branch; any input that is not a connection
     // throws before prepare.
     val _connection = o as SQLiteConnection
     // EXISTS always produces exactly one row holding 0 or 1, so the answer reflects whether a
     // match exists and not how many rows matched. Unlike the name queries, this one has no
     // COLLATE clause, so case differences count unless the column itself declares a collation.
     val _sql: String = "SELECT EXISTS(SELECT 1 FROM addresses WHERE address = ?)"
     // A new statement is prepared on each call; nothing is cached between invocations.
     val _stmt: SQLiteStatement = _connection.prepare(_sql)
     try {
       val _argIndex: Int = 1
       // The address is bound as text exactly as given, with no trimming, so a trailing space
       // makes it a different value.
       _stmt.bindText(_argIndex, argument)
       val _result: Boolean
       // Because EXISTS always yields a row, this step is expected to return true; the else branch
       // below covers the case where it does not.
       if (_stmt.step()) {
         val _tmp: Int
         // The 0 or 1 is read as a long and narrowed to Int; any nonzero value counts as true.
         _tmp = _stmt.getLong(0).toInt()
         _result = _tmp != 0
       } else {
         // No row at all is treated as not found rather than as an error.
         _result = false
       }
       // The returned Boolean is boxed as Any?, so the caller must cast it back to Boolean.
       return _result
     } finally {
       // The statement is closed even though only one column of one row was read.
       _stmt.close()
     }
      }
      // Checks whether a non-empty name matches argument, ignoring ASCII case, and returns a
      // Boolean.
      2 -> {
     val _connection = o as SQLiteConnection
     // Because of the name != '' filter, an empty argument always gives false: '' can equal only
     // empty names, and the filter removes those. For example, argument 'Office' against a stored
     // 'office' returns true, while argument '' returns false even if some address has an empty
     // name.
     val _sql: String = "SELECT EXISTS(SELECT 1 FROM addresses WHERE name = ? COLLATE NOCASE AND name != '')"
     val _stmt: SQLiteStatement = _connection.prepare(_sql)
     try {
       val _argIndex: Int = 1
       // Only one placeholder is bound; the empty-string literal is part of the SQL and needs no
       // binding.
       _stmt.bindText(_argIndex, argument)
       val _result: Boolean
       // As in kind 1, EXISTS guarantees one row, and this step reads it.
       if (_stmt.step()) {
         val _tmp: Int
         _tmp = _stmt.getLong(0).toInt()
         // Example: when the subquery finds a match, the row holds 1, and 1 != 0 makes the result
         // true.
         _result = _tmp != 0
       } else {
         // This fallback matches kind 1, so both checks answer false when no row comes back.
         _result = false
       }
       return _result
     } finally {
       _stmt.close()
     }
      }
      // Searches for songs whose artist contains argument and returns up to 50 of them as a
      // MutableList<SongEntity> in SQLite's row order; an empty list means nothing matched.
      3 -> {
     val _connection = o as SQLiteConnection
     // The pattern is built in SQL as '%' + argument + '%', so 'beat' matches 'The Beatles'. Any %
     // or _ inside argument also acts as a wildcard. An empty argument produces '%%', which
     // matches every non-null artist up to the limit. With no ORDER BY, SQLite decides which 50
     // rows are returned when more match.
     val _sql: String = "SELECT * FROM songs WHERE artist LIKE '%' || ? || '%' COLLATE NOCASE LIMIT 50"
     val _stmt: SQLiteStatement = _connection.prepare(_sql)
     try {
       val _argIndex: Int = 1
       _stmt.bindText(_argIndex, argument)
       // All nineteen SongEntity columns are looked up by name before stepping. Every song branch
       // below repeats this lookup and the per-row mapping, and the branches differ only in their
       // SQL and in whether they return a list or a single entity.
       val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
       val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
       val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
       val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
       val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
       val _columnIndexOfCurrentPlayPosition: Int = getColumnIndexOrThrow(_stmt, "currentPlayPosition")
       val _columnIndexOfTitleNormalized: Int = getColumnIndexOrThrow(_stmt, "titleNormalized")
       val _columnIndexOfTitleCleanNormalized: Int = getColumnIndexOrThrow(_stmt,
           "titleCleanNormalized")
       val _columnIndexOfTitleSegmentsNormalized: Int = getColumnIndexOrThrow(_stmt,
           "titleSegmentsNormalized")
       val _columnIndexOfArtistNormalized: Int = getColumnIndexOrThrow(_stmt, "artistNormalized")
       val _columnIndexOfAlbumNormalized: Int = getColumnIndexOrThrow(_stmt, "albumNormalized")
       val _columnIndexOfSearchTokens: Int = getColumnIndexOrThrow(_stmt, "searchTokens")
       val _columnIndexOfFileNameNormalized: Int = getColumnIndexOrThrow(_stmt,
           "fileNameNormalized")
       val _columnIndexOfFolderNameNormalized: Int = getColumnIndexOrThrow(_stmt,
           "folderNameNormalized")
       val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
       val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
       val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
       val _columnIndexOfGainDb: Int = getColumnIndexOrThrow(_stmt, "gainDb")
       val _columnIndexOfLoudnessScanned: Int = getColumnIndexOrThrow(_stmt, "loudnessScanned")
       // A new list is created on each call and returned even when no row matches, so callers get
       // an empty list rather than null, and changing one result does not affect another.
       val _result: MutableList<SongEntity> = mutableListOf()
       // Each step moves to the next row. The loop ends when step returns false after the last
       // row, or at once when nothing matched.
       while (_stmt.step()) {
         val _item: SongEntity
         val _tmpPath: String
         // Text columns are read into non-null String locals, so the constructor call below
         // receives no nullable values.
         _tmpPath = _stmt.getText(_columnIndexOfPath)
         val _tmpTitle: String
         _tmpTitle = _stmt.getText(_columnIndexOfTitle)
         val _tmpArtist: String
         _tmpArtist = _stmt.getText(_columnIndexOfArtist)
         val _tmpAlbum: String
         _tmpAlbum = _stmt.getText(_columnIndexOfAlbum)
         val _tmpDuration: Long
         // Duration and play position are read as raw 64-bit integers, with no unit conversion
         // done here.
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
         // playCount is stored as a 64-bit integer but narrowed to Int, which keeps only the low
         // 32 bits: a stored 4294967297 becomes 1, and 2147483648 becomes -2147483648.
         _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
         val _tmpGainDb: Float
         // gainDb is read as a double and narrowed to Float, so a stored 0.1 comes back as the
         // nearest float, about 0.100000001.
         _tmpGainDb = _stmt.getDouble(_columnIndexOfGainDb).toFloat()
         val _tmpLoudnessScanned: Boolean
         val _tmp: Int
         // The flag is stored as an integer and turned into a Boolean by testing for zero after
         // toInt: 1 gives true and 0 gives false.
         _tmp = _stmt.getLong(_columnIndexOfLoudnessScanned).toInt()
         _tmpLoudnessScanned = _tmp != 0
         // This positional call needs the nineteen values in SongEntity's parameter order. Many
         // neighbouring values share a type (String or Long), so reordering them would compile but
         // fill the wrong fields.
         _item =
             SongEntity(_tmpPath,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpDuration,_tmpCurrentPlayPosition,_tmpTitleNormalized,_tmpTitleCleanNormalized,_tmpTitleSegmentsNormalized,_tmpArtistNormalized,_tmpAlbumNormalized,_tmpSearchTokens,_tmpFileNameNormalized,_tmpFolderNameNormalized,_tmpLastModified,_tmpLastPlayedAt,_tmpPlayCount,_tmpGainDb,_tmpLoudnessScanned)
         // Rows are appended in the order SQLite steps through them, so list order matches the
         // cursor order.
         _result.add(_item)
       }
       // The list is returned from inside the try, after the loop has used up the cursor and
       // before the finally closes it.
       return _result
     } finally {
       // Closing here also discards any rows the loop did not read.
       _stmt.close()
     }
      }
      // Searches titleNormalized for argument as a substring and returns at most 50 songs.
      4 -> {
     val _connection = o as SQLiteConnection
     // There is no COLLATE clause, but SQLite's built-in LIKE ignores ASCII case by default, so
     // the case of argument does not affect matching. The argument is bound unchanged and compared
     // with the stored normalized column; this code does no normalizing of its own.
     val _sql: String = "SELECT * FROM songs WHERE titleNormalized LIKE '%' || ? || '%' LIMIT 50"
     val _stmt: SQLiteStatement = _connection.prepare(_sql)
     try {
       val _argIndex: Int = 1
       // The single placeholder sits between the two '%' literals, so the bound text is matched
       // anywhere inside the value.
       _stmt.bindText(_argIndex, argument)
       // Column indices belong to one statement, so each branch looks up its own instead of
       // reusing those from another branch.
       val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
       val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
       val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
       val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
       val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
       val _columnIndexOfCurrentPlayPosition: Int = getColumnIndexOrThrow(_stmt, "currentPlayPosition")
       val _columnIndexOfTitleNormalized: Int = getColumnIndexOrThrow(_stmt, "titleNormalized")
       val _columnIndexOfTitleCleanNormalized: Int = getColumnIndexOrThrow(_stmt,
           "titleCleanNormalized")
       val _columnIndexOfTitleSegmentsNormalized: Int = getColumnIndexOrThrow(_stmt,
           "titleSegmentsNormalized")
       val _columnIndexOfArtistNormalized: Int = getColumnIndexOrThrow(_stmt, "artistNormalized")
       val _columnIndexOfAlbumNormalized: Int = getColumnIndexOrThrow(_stmt, "albumNormalized")
       val _columnIndexOfSearchTokens: Int = getColumnIndexOrThrow(_stmt, "searchTokens")
       val _columnIndexOfFileNameNormalized: Int = getColumnIndexOrThrow(_stmt,
           "fileNameNormalized")
       val _columnIndexOfFolderNameNormalized: Int = getColumnIndexOrThrow(_stmt,
           "folderNameNormalized")
       val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
       val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
       val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
       val _columnIndexOfGainDb: Int = getColumnIndexOrThrow(_stmt, "gainDb")
       val _columnIndexOfLoudnessScanned: Int = getColumnIndexOrThrow(_stmt, "loudnessScanned")
       // Each call creates its own result list; an empty list means no normalized title contained
       // argument.
       val _result: MutableList<SongEntity> = mutableListOf()
       // The loop reads at most 50 rows because of LIMIT 50.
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
         _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
         val _tmpGainDb: Float
         _tmpGainDb = _stmt.getDouble(_columnIndexOfGainDb).toFloat()
         val _tmpLoudnessScanned: Boolean
         val _tmp: Int
         _tmp = _stmt.getLong(_columnIndexOfLoudnessScanned).toInt()
         _tmpLoudnessScanned = _tmp != 0
         // Same nineteen-value positional order as kind 3, so a column added to SongEntity must be
         // added to every song branch.
         _item =
             SongEntity(_tmpPath,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpDuration,_tmpCurrentPlayPosition,_tmpTitleNormalized,_tmpTitleCleanNormalized,_tmpTitleSegmentsNormalized,_tmpArtistNormalized,_tmpAlbumNormalized,_tmpSearchTokens,_tmpFileNameNormalized,_tmpFolderNameNormalized,_tmpLastModified,_tmpLastPlayedAt,_tmpPlayCount,_tmpGainDb,_tmpLoudnessScanned)
         _result.add(_item)
       }
       // The result is returned as Any?, and the caller casts it to the list type.
       return _result
     } finally {
       // Closing in finally holds even when a row read throws in the middle of the loop; any rows
       // already added are then discarded along with the list.
       _stmt.close()
     }
      }
      // Searches titleCleanNormalized for argument as a substring, capped at 50 songs, with the
      // same mapping as the other song searches.
      5 -> {
     val _connection = o as SQLiteConnection
     // Matches argument anywhere inside the column. For example, 'love' matches a stored 'endless
     // love song'. An empty argument matches every row whose value is not null, so up to 50 songs
     // come back in no defined order.
     val _sql: String = "SELECT * FROM songs WHERE titleCleanNormalized LIKE '%' || ? || '%' LIMIT 50"
     val _stmt: SQLiteStatement = _connection.prepare(_sql)
     try {
       val _argIndex: Int = 1
       _stmt.bindText(_argIndex, argument)
       // This column lookup must match the entity field list used in the loop below, even though
       // only titleCleanNormalized drives the search.
       val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
       val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
       val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
       val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
       val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
       val _columnIndexOfCurrentPlayPosition: Int = getColumnIndexOrThrow(_stmt, "currentPlayPosition")
       val _columnIndexOfTitleNormalized: Int = getColumnIndexOrThrow(_stmt, "titleNormalized")
       val _columnIndexOfTitleCleanNormalized: Int = getColumnIndexOrThrow(_stmt,
           "titleCleanNormalized")
       val _columnIndexOfTitleSegmentsNormalized: Int = getColumnIndexOrThrow(_stmt,
           "titleSegmentsNormalized")
       val _columnIndexOfArtistNormalized: Int = getColumnIndexOrThrow(_stmt, "artistNormalized")
       val _columnIndexOfAlbumNormalized: Int = getColumnIndexOrThrow(_stmt, "albumNormalized")
       val _columnIndexOfSearchTokens: Int = getColumnIndexOrThrow(_stmt, "searchTokens")
       val _columnIndexOfFileNameNormalized: Int = getColumnIndexOrThrow(_stmt,
           "fileNameNormalized")
       val _columnIndexOfFolderNameNormalized: Int = getColumnIndexOrThrow(_stmt,
           "folderNameNormalized")
       val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
       val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
       val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
       val _columnIndexOfGainDb: Int = getColumnIndexOrThrow(_stmt, "gainDb")
       val _columnIndexOfLoudnessScanned: Int = getColumnIndexOrThrow(_stmt, "loudnessScanned")
       // The list grows by one SongEntity per matching row, up to the 50-row limit.
       val _result: MutableList<SongEntity> = mutableListOf()
       // Stepping stops at the limit or at the last matching row, whichever comes first.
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
         _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
         val _tmpGainDb: Float
         _tmpGainDb = _stmt.getDouble(_columnIndexOfGainDb).toFloat()
         val _tmpLoudnessScanned: Boolean
         val _tmp: Int
         _tmp = _stmt.getLong(_columnIndexOfLoudnessScanned).toInt()
         _tmpLoudnessScanned = _tmp != 0
         _item =
             SongEntity(_tmpPath,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpDuration,_tmpCurrentPlayPosition,_tmpTitleNormalized,_tmpTitleCleanNormalized,_tmpTitleSegmentsNormalized,_tmpArtistNormalized,_tmpAlbumNormalized,_tmpSearchTokens,_tmpFileNameNormalized,_tmpFolderNameNormalized,_tmpLastModified,_tmpLastPlayedAt,_tmpPlayCount,_tmpGainDb,_tmpLoudnessScanned)
         // Each SongEntity is a separate object, so entries in the returned list do not share
         // state.
         _result.add(_item)
       }
       return _result
     } finally {
       _stmt.close()
     }
      }
      // Searches searchTokens for argument as a substring; this is the only search here that
      // allows up to 150 rows instead of 50.
      6 -> {
     val _connection = o as SQLiteConnection
     // Because the match is a substring match, a fragment of a token also matches: 'ro' finds
     // tokens such as 'rock' or 'road'. The cap of 150 returns up to three times as many rows as
     // the title and artist searches.
     val _sql: String = "SELECT * FROM songs WHERE searchTokens LIKE '%' || ? || '%' LIMIT 150"
     val _stmt: SQLiteStatement = _connection.prepare(_sql)
     try {
       val _argIndex: Int = 1
       _stmt.bindText(_argIndex, argument)
       // The columns are looked up the same way as in the 50-row searches; only the SQL and the
       // row cap differ.
       val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
       val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
       val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
       val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
       val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
       val _columnIndexOfCurrentPlayPosition: Int = getColumnIndexOrThrow(_stmt, "currentPlayPosition")
       val _columnIndexOfTitleNormalized: Int = getColumnIndexOrThrow(_stmt, "titleNormalized")
       val _columnIndexOfTitleCleanNormalized: Int = getColumnIndexOrThrow(_stmt,
           "titleCleanNormalized")
       val _columnIndexOfTitleSegmentsNormalized: Int = getColumnIndexOrThrow(_stmt,
           "titleSegmentsNormalized")
       val _columnIndexOfArtistNormalized: Int = getColumnIndexOrThrow(_stmt, "artistNormalized")
       val _columnIndexOfAlbumNormalized: Int = getColumnIndexOrThrow(_stmt, "albumNormalized")
       val _columnIndexOfSearchTokens: Int = getColumnIndexOrThrow(_stmt, "searchTokens")
       val _columnIndexOfFileNameNormalized: Int = getColumnIndexOrThrow(_stmt,
           "fileNameNormalized")
       val _columnIndexOfFolderNameNormalized: Int = getColumnIndexOrThrow(_stmt,
           "folderNameNormalized")
       val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
       val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
       val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
       val _columnIndexOfGainDb: Int = getColumnIndexOrThrow(_stmt, "gainDb")
       val _columnIndexOfLoudnessScanned: Int = getColumnIndexOrThrow(_stmt, "loudnessScanned")
       // With the larger cap, this list can hold up to 150 entries.
       val _result: MutableList<SongEntity> = mutableListOf()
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
         _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
         val _tmpGainDb: Float
         _tmpGainDb = _stmt.getDouble(_columnIndexOfGainDb).toFloat()
         val _tmpLoudnessScanned: Boolean
         val _tmp: Int
         _tmp = _stmt.getLong(_columnIndexOfLoudnessScanned).toInt()
         _tmpLoudnessScanned = _tmp != 0
         _item =
             SongEntity(_tmpPath,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpDuration,_tmpCurrentPlayPosition,_tmpTitleNormalized,_tmpTitleCleanNormalized,_tmpTitleSegmentsNormalized,_tmpArtistNormalized,_tmpAlbumNormalized,_tmpSearchTokens,_tmpFileNameNormalized,_tmpFolderNameNormalized,_tmpLastModified,_tmpLastPlayedAt,_tmpPlayCount,_tmpGainDb,_tmpLoudnessScanned)
         // Entries keep cursor order; this branch does no ranking or deduplication.
         _result.add(_item)
       }
       return _result
     } finally {
       _stmt.close()
     }
      }
      // Lists every song whose album equals argument ignoring ASCII case, with no row limit.
      7 -> {
     val _connection = o as SQLiteConnection
     // This is an equality test rather than LIKE, so 'Blue' does not match 'Blue Sky', while 'blue
     // sky' does match 'Blue Sky'. With no LIMIT, the list size depends only on how many songs
     // share the album, and the order is SQLite's scan order. An empty argument matches only songs
     // whose album is an empty string.
     val _sql: String = "SELECT * FROM songs WHERE album = ? COLLATE NOCASE"
     val _stmt: SQLiteStatement = _connection.prepare(_sql)
     try {
       val _argIndex: Int = 1
       _stmt.bindText(_argIndex, argument)
       val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
       val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
       val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
       val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
       val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
       val _columnIndexOfCurrentPlayPosition: Int = getColumnIndexOrThrow(_stmt, "currentPlayPosition")
       val _columnIndexOfTitleNormalized: Int = getColumnIndexOrThrow(_stmt, "titleNormalized")
       val _columnIndexOfTitleCleanNormalized: Int = getColumnIndexOrThrow(_stmt,
           "titleCleanNormalized")
       val _columnIndexOfTitleSegmentsNormalized: Int = getColumnIndexOrThrow(_stmt,
           "titleSegmentsNormalized")
       val _columnIndexOfArtistNormalized: Int = getColumnIndexOrThrow(_stmt, "artistNormalized")
       val _columnIndexOfAlbumNormalized: Int = getColumnIndexOrThrow(_stmt, "albumNormalized")
       val _columnIndexOfSearchTokens: Int = getColumnIndexOrThrow(_stmt, "searchTokens")
       val _columnIndexOfFileNameNormalized: Int = getColumnIndexOrThrow(_stmt,
           "fileNameNormalized")
       val _columnIndexOfFolderNameNormalized: Int = getColumnIndexOrThrow(_stmt,
           "folderNameNormalized")
       val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
       val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
       val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
       val _columnIndexOfGainDb: Int = getColumnIndexOrThrow(_stmt, "gainDb")
       val _columnIndexOfLoudnessScanned: Int = getColumnIndexOrThrow(_stmt, "loudnessScanned")
       // No limit applies here, so this list can be longer than any of the substring-search
       // results.
       val _result: MutableList<SongEntity> = mutableListOf()
       // The loop runs until every song on the album has been read.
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
         _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
         val _tmpGainDb: Float
         _tmpGainDb = _stmt.getDouble(_columnIndexOfGainDb).toFloat()
         val _tmpLoudnessScanned: Boolean
         val _tmp: Int
         _tmp = _stmt.getLong(_columnIndexOfLoudnessScanned).toInt()
         _tmpLoudnessScanned = _tmp != 0
         _item =
             SongEntity(_tmpPath,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpDuration,_tmpCurrentPlayPosition,_tmpTitleNormalized,_tmpTitleCleanNormalized,_tmpTitleSegmentsNormalized,_tmpArtistNormalized,_tmpAlbumNormalized,_tmpSearchTokens,_tmpFileNameNormalized,_tmpFolderNameNormalized,_tmpLastModified,_tmpLastPlayedAt,_tmpPlayCount,_tmpGainDb,_tmpLoudnessScanned)
         _result.add(_item)
       }
       // Returns the full album listing as a MutableList<SongEntity>.
       return _result
     } finally {
       _stmt.close()
     }
      }
      // Fetches a single song by exact path and returns SongEntity?, which is null when no song
      // has that path.
      8 -> {
     val _connection = o as SQLiteConnection
     // The comparison is exact, with no wildcard handling and no NOCASE, so '/music/A.mp3' and
     // '/music/a.mp3' are different keys unless the column declares another collation. LIMIT 1
     // stops after the first row.
     val _sql: String = "SELECT * FROM songs WHERE path = ? LIMIT 1"
     val _stmt: SQLiteStatement = _connection.prepare(_sql)
     try {
       val _argIndex: Int = 1
       _stmt.bindText(_argIndex, argument)
       // Even for a single-row lookup, all nineteen columns are looked up, because the whole
       // entity is built.
       val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
       val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
       val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
       val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
       val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
       val _columnIndexOfCurrentPlayPosition: Int = getColumnIndexOrThrow(_stmt, "currentPlayPosition")
       val _columnIndexOfTitleNormalized: Int = getColumnIndexOrThrow(_stmt, "titleNormalized")
       val _columnIndexOfTitleCleanNormalized: Int = getColumnIndexOrThrow(_stmt,
           "titleCleanNormalized")
       val _columnIndexOfTitleSegmentsNormalized: Int = getColumnIndexOrThrow(_stmt,
           "titleSegmentsNormalized")
       val _columnIndexOfArtistNormalized: Int = getColumnIndexOrThrow(_stmt, "artistNormalized")
       val _columnIndexOfAlbumNormalized: Int = getColumnIndexOrThrow(_stmt, "albumNormalized")
       val _columnIndexOfSearchTokens: Int = getColumnIndexOrThrow(_stmt, "searchTokens")
       val _columnIndexOfFileNameNormalized: Int = getColumnIndexOrThrow(_stmt,
           "fileNameNormalized")
       val _columnIndexOfFolderNameNormalized: Int = getColumnIndexOrThrow(_stmt,
           "folderNameNormalized")
       val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
       val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
       val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
       val _columnIndexOfGainDb: Int = getColumnIndexOrThrow(_stmt, "gainDb")
       val _columnIndexOfLoudnessScanned: Int = getColumnIndexOrThrow(_stmt, "loudnessScanned")
       // Assigned once in either branch below, so the nullable result is always set before the
       // return.
       val _result: SongEntity?
       if (_stmt.step()) {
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
         _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
         val _tmpGainDb: Float
         _tmpGainDb = _stmt.getDouble(_columnIndexOfGainDb).toFloat()
         val _tmpLoudnessScanned: Boolean
         val _tmp: Int
         _tmp = _stmt.getLong(_columnIndexOfLoudnessScanned).toInt()
         _tmpLoudnessScanned = _tmp != 0
         // Uses the same nineteen-value order as the list branches, but the entity is stored
         // directly in the nullable result instead of being added to a list.
         _result =
             SongEntity(_tmpPath,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpDuration,_tmpCurrentPlayPosition,_tmpTitleNormalized,_tmpTitleCleanNormalized,_tmpTitleSegmentsNormalized,_tmpArtistNormalized,_tmpAlbumNormalized,_tmpSearchTokens,_tmpFileNameNormalized,_tmpFolderNameNormalized,_tmpLastModified,_tmpLastPlayedAt,_tmpPlayCount,_tmpGainDb,_tmpLoudnessScanned)
       } else {
         // No row means no song has this exact path.
         _result = null
       }
       // The return happens inside try, so the statement is closed after the single row has been
       // read.
       return _result
     } finally {
       // The statement is closed even though one step leaves the cursor unfinished.
       _stmt.close()
     }
      }
      // Searches titleSegmentsNormalized for argument as a substring, capped at 50 songs.
      9 -> {
     val _connection = o as SQLiteConnection
     // Matches wherever argument appears inside the stored segments text, so a short argument can
     // match in the middle of a segment as well as a whole segment. The case-folding and wildcard
     // rules are the same as in the other LIKE searches.
     val _sql: String = "SELECT * FROM songs WHERE titleSegmentsNormalized LIKE '%' || ? || '%' LIMIT 50"
     val _stmt: SQLiteStatement = _connection.prepare(_sql)
     try {
       val _argIndex: Int = 1
       _stmt.bindText(_argIndex, argument)
       val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
       val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
       val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
       val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
       val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
       val _columnIndexOfCurrentPlayPosition: Int = getColumnIndexOrThrow(_stmt, "currentPlayPosition")
       val _columnIndexOfTitleNormalized: Int = getColumnIndexOrThrow(_stmt, "titleNormalized")
       val _columnIndexOfTitleCleanNormalized: Int = getColumnIndexOrThrow(_stmt,
           "titleCleanNormalized")
       val _columnIndexOfTitleSegmentsNormalized: Int = getColumnIndexOrThrow(_stmt,
           "titleSegmentsNormalized")
       val _columnIndexOfArtistNormalized: Int = getColumnIndexOrThrow(_stmt, "artistNormalized")
       val _columnIndexOfAlbumNormalized: Int = getColumnIndexOrThrow(_stmt, "albumNormalized")
       val _columnIndexOfSearchTokens: Int = getColumnIndexOrThrow(_stmt, "searchTokens")
       val _columnIndexOfFileNameNormalized: Int = getColumnIndexOrThrow(_stmt,
           "fileNameNormalized")
       val _columnIndexOfFolderNameNormalized: Int = getColumnIndexOrThrow(_stmt,
           "folderNameNormalized")
       val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
       val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
       val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
       val _columnIndexOfGainDb: Int = getColumnIndexOrThrow(_stmt, "gainDb")
       val _columnIndexOfLoudnessScanned: Int = getColumnIndexOrThrow(_stmt, "loudnessScanned")
       // The result list starts empty, so a miss returns an empty list and not null.
       val _result: MutableList<SongEntity> = mutableListOf()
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
         _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
         val _tmpGainDb: Float
         _tmpGainDb = _stmt.getDouble(_columnIndexOfGainDb).toFloat()
         val _tmpLoudnessScanned: Boolean
         val _tmp: Int
         _tmp = _stmt.getLong(_columnIndexOfLoudnessScanned).toInt()
         _tmpLoudnessScanned = _tmp != 0
         _item =
             SongEntity(_tmpPath,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpDuration,_tmpCurrentPlayPosition,_tmpTitleNormalized,_tmpTitleCleanNormalized,_tmpTitleSegmentsNormalized,_tmpArtistNormalized,_tmpAlbumNormalized,_tmpSearchTokens,_tmpFileNameNormalized,_tmpFolderNameNormalized,_tmpLastModified,_tmpLastPlayedAt,_tmpPlayCount,_tmpGainDb,_tmpLoudnessScanned)
         _result.add(_item)
       }
       // The list is returned as Any?, and the caller must cast it to MutableList<SongEntity>.
       return _result
     } finally {
       _stmt.close()
     }
      }
      // Searches artistNormalized for argument as a substring, capped at 50 songs.
      10 -> {
     val _connection = o as SQLiteConnection
     // Kind 3 matches the raw artist text with NOCASE; this query instead matches the normalized
     // artist column, so an argument that differs from the stored normalized form, for example by
     // extra punctuation, will not match.
     val _sql: String = "SELECT * FROM songs WHERE artistNormalized LIKE '%' || ? || '%' LIMIT 50"
     val _stmt: SQLiteStatement = _connection.prepare(_sql)
     try {
       val _argIndex: Int = 1
       _stmt.bindText(_argIndex, argument)
       val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
       val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
       val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
       val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
       val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
       val _columnIndexOfCurrentPlayPosition: Int = getColumnIndexOrThrow(_stmt, "currentPlayPosition")
       val _columnIndexOfTitleNormalized: Int = getColumnIndexOrThrow(_stmt, "titleNormalized")
       val _columnIndexOfTitleCleanNormalized: Int = getColumnIndexOrThrow(_stmt,
           "titleCleanNormalized")
       val _columnIndexOfTitleSegmentsNormalized: Int = getColumnIndexOrThrow(_stmt,
           "titleSegmentsNormalized")
       val _columnIndexOfArtistNormalized: Int = getColumnIndexOrThrow(_stmt, "artistNormalized")
       val _columnIndexOfAlbumNormalized: Int = getColumnIndexOrThrow(_stmt, "albumNormalized")
       val _columnIndexOfSearchTokens: Int = getColumnIndexOrThrow(_stmt, "searchTokens")
       val _columnIndexOfFileNameNormalized: Int = getColumnIndexOrThrow(_stmt,
           "fileNameNormalized")
       val _columnIndexOfFolderNameNormalized: Int = getColumnIndexOrThrow(_stmt,
           "folderNameNormalized")
       val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
       val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
       val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
       val _columnIndexOfGainDb: Int = getColumnIndexOrThrow(_stmt, "gainDb")
       val _columnIndexOfLoudnessScanned: Int = getColumnIndexOrThrow(_stmt, "loudnessScanned")
       // Same mapping as the other list branches, including the Int and Float narrowing of
       // playCount and gainDb.
       val _result: MutableList<SongEntity> = mutableListOf()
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
         _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
         val _tmpGainDb: Float
         _tmpGainDb = _stmt.getDouble(_columnIndexOfGainDb).toFloat()
         val _tmpLoudnessScanned: Boolean
         val _tmp: Int
         _tmp = _stmt.getLong(_columnIndexOfLoudnessScanned).toInt()
         _tmpLoudnessScanned = _tmp != 0
         _item =
             SongEntity(_tmpPath,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpDuration,_tmpCurrentPlayPosition,_tmpTitleNormalized,_tmpTitleCleanNormalized,_tmpTitleSegmentsNormalized,_tmpArtistNormalized,_tmpAlbumNormalized,_tmpSearchTokens,_tmpFileNameNormalized,_tmpFolderNameNormalized,_tmpLastModified,_tmpLastPlayedAt,_tmpPlayCount,_tmpGainDb,_tmpLoudnessScanned)
         _result.add(_item)
       }
       return _result
     } finally {
       _stmt.close()
     }
      }
      // Searches albumNormalized for argument as a substring, capped at 50 songs.
      11 -> {
     val _connection = o as SQLiteConnection
     // Pairs with kind 12, which searches the raw album text. Here the bound text is compared with
     // the normalized album column, and at most 50 rows are returned.
     val _sql: String = "SELECT * FROM songs WHERE albumNormalized LIKE '%' || ? || '%' LIMIT 50"
     val _stmt: SQLiteStatement = _connection.prepare(_sql)
     try {
       val _argIndex: Int = 1
       _stmt.bindText(_argIndex, argument)
       val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
       val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
       val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
       val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
       val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
       val _columnIndexOfCurrentPlayPosition: Int = getColumnIndexOrThrow(_stmt, "currentPlayPosition")
       val _columnIndexOfTitleNormalized: Int = getColumnIndexOrThrow(_stmt, "titleNormalized")
       val _columnIndexOfTitleCleanNormalized: Int = getColumnIndexOrThrow(_stmt,
           "titleCleanNormalized")
       val _columnIndexOfTitleSegmentsNormalized: Int = getColumnIndexOrThrow(_stmt,
           "titleSegmentsNormalized")
       val _columnIndexOfArtistNormalized: Int = getColumnIndexOrThrow(_stmt, "artistNormalized")
       val _columnIndexOfAlbumNormalized: Int = getColumnIndexOrThrow(_stmt, "albumNormalized")
       val _columnIndexOfSearchTokens: Int = getColumnIndexOrThrow(_stmt, "searchTokens")
       val _columnIndexOfFileNameNormalized: Int = getColumnIndexOrThrow(_stmt,
           "fileNameNormalized")
       val _columnIndexOfFolderNameNormalized: Int = getColumnIndexOrThrow(_stmt,
           "folderNameNormalized")
       val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
       val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
       val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
       val _columnIndexOfGainDb: Int = getColumnIndexOrThrow(_stmt, "gainDb")
       val _columnIndexOfLoudnessScanned: Int = getColumnIndexOrThrow(_stmt, "loudnessScanned")
       // Each call builds a fresh list; an empty result means no normalized album contained
       // argument.
       val _result: MutableList<SongEntity> = mutableListOf()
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
         _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
         val _tmpGainDb: Float
         _tmpGainDb = _stmt.getDouble(_columnIndexOfGainDb).toFloat()
         val _tmpLoudnessScanned: Boolean
         val _tmp: Int
         _tmp = _stmt.getLong(_columnIndexOfLoudnessScanned).toInt()
         _tmpLoudnessScanned = _tmp != 0
         _item =
             SongEntity(_tmpPath,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpDuration,_tmpCurrentPlayPosition,_tmpTitleNormalized,_tmpTitleCleanNormalized,_tmpTitleSegmentsNormalized,_tmpArtistNormalized,_tmpAlbumNormalized,_tmpSearchTokens,_tmpFileNameNormalized,_tmpFolderNameNormalized,_tmpLastModified,_tmpLastPlayedAt,_tmpPlayCount,_tmpGainDb,_tmpLoudnessScanned)
         _result.add(_item)
       }
       return _result
     } finally {
       _stmt.close()
     }
      }
      // Searches the raw album text for argument as a substring, ignoring ASCII case, capped at 50
      // songs.
      12 -> {
     val _connection = o as SQLiteConnection
     // This is the substring form of kind 7: 'blue' matches both 'Blue Sky' and 'Deep Blue',
     // capped at 50, whereas kind 7 needs the whole album name.
     val _sql: String = "SELECT * FROM songs WHERE album LIKE '%' || ? || '%' COLLATE NOCASE LIMIT 50"
     val _stmt: SQLiteStatement = _connection.prepare(_sql)
     try {
       val _argIndex: Int = 1
       _stmt.bindText(_argIndex, argument)
       val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
       val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
       val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
       val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
       val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
       val _columnIndexOfCurrentPlayPosition: Int = getColumnIndexOrThrow(_stmt, "currentPlayPosition")
       val _columnIndexOfTitleNormalized: Int = getColumnIndexOrThrow(_stmt, "titleNormalized")
       val _columnIndexOfTitleCleanNormalized: Int = getColumnIndexOrThrow(_stmt,
           "titleCleanNormalized")
       val _columnIndexOfTitleSegmentsNormalized: Int = getColumnIndexOrThrow(_stmt,
           "titleSegmentsNormalized")
       val _columnIndexOfArtistNormalized: Int = getColumnIndexOrThrow(_stmt, "artistNormalized")
       val _columnIndexOfAlbumNormalized: Int = getColumnIndexOrThrow(_stmt, "albumNormalized")
       val _columnIndexOfSearchTokens: Int = getColumnIndexOrThrow(_stmt, "searchTokens")
       val _columnIndexOfFileNameNormalized: Int = getColumnIndexOrThrow(_stmt,
           "fileNameNormalized")
       val _columnIndexOfFolderNameNormalized: Int = getColumnIndexOrThrow(_stmt,
           "folderNameNormalized")
       val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
       val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
       val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
       val _columnIndexOfGainDb: Int = getColumnIndexOrThrow(_stmt, "gainDb")
       val _columnIndexOfLoudnessScanned: Int = getColumnIndexOrThrow(_stmt, "loudnessScanned")
       // The list is filled in cursor order and is limited to 50 entries.
       val _result: MutableList<SongEntity> = mutableListOf()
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
         _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
         val _tmpGainDb: Float
         _tmpGainDb = _stmt.getDouble(_columnIndexOfGainDb).toFloat()
         val _tmpLoudnessScanned: Boolean
         val _tmp: Int
         _tmp = _stmt.getLong(_columnIndexOfLoudnessScanned).toInt()
         _tmpLoudnessScanned = _tmp != 0
         _item =
             SongEntity(_tmpPath,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpDuration,_tmpCurrentPlayPosition,_tmpTitleNormalized,_tmpTitleCleanNormalized,_tmpTitleSegmentsNormalized,_tmpArtistNormalized,_tmpAlbumNormalized,_tmpSearchTokens,_tmpFileNameNormalized,_tmpFolderNameNormalized,_tmpLastModified,_tmpLastPlayedAt,_tmpPlayCount,_tmpGainDb,_tmpLoudnessScanned)
         _result.add(_item)
       }
       return _result
     } finally {
       _stmt.close()
     }
      }
      // Returns a MutableList<SongEntity> for one folder level, with no row limit.
      13 -> {
     // Songs directly inside the given folder, not in its subfolders
     val _connection = o as SQLiteConnection
     // The first pattern requires the path to start with argument followed by '/', and the second
     // rejects any path with another '/' after that. With argument '/music/rock':
     // '/music/rock/a.mp3' matches the first pattern and not the second, so it is kept.
     // '/music/rock/live/b.mp3' matches the second pattern, so it is dropped.
     // '/music/rockabilly/c.mp3' fails the first pattern because no '/' follows 'rock'.
     val _sql: String = """
             |
             |        SELECT * FROM songs
             |        WHERE path LIKE ? || '/%'
             |          AND path NOT LIKE ? || '/%/%'
             |        
             """.trimMargin()
     // trimMargin strips the '|' margins and the blank first and last lines; the remaining spaces
     // and line breaks do not change the SQL.
     val _stmt: SQLiteStatement = _connection.prepare(_sql)
     try {
       // Declared as var because the same index variable is reused for the second placeholder.
       var _argIndex: Int = 1
       // Both placeholders take the same folder text, and each one needs its own binding. If the
       // second were left unbound, NOT LIKE would compare against NULL, and every row would be
       // filtered out.
       _stmt.bindText(_argIndex, argument)
       _argIndex = 2
       // A trailing '/' on argument, as in '/music/rock/', makes the first pattern
       // '/music/rock//%', which paths without a doubled slash do not match. Any % or _ in the
       // folder name also acts as a wildcard in both patterns.
       _stmt.bindText(_argIndex, argument)
       val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
       val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
       val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
       val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
       val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
       val _columnIndexOfCurrentPlayPosition: Int = getColumnIndexOrThrow(_stmt, "currentPlayPosition")
       val _columnIndexOfTitleNormalized: Int = getColumnIndexOrThrow(_stmt, "titleNormalized")
       val _columnIndexOfTitleCleanNormalized: Int = getColumnIndexOrThrow(_stmt,
           "titleCleanNormalized")
       val _columnIndexOfTitleSegmentsNormalized: Int = getColumnIndexOrThrow(_stmt,
           "titleSegmentsNormalized")
       val _columnIndexOfArtistNormalized: Int = getColumnIndexOrThrow(_stmt, "artistNormalized")
       val _columnIndexOfAlbumNormalized: Int = getColumnIndexOrThrow(_stmt, "albumNormalized")
       val _columnIndexOfSearchTokens: Int = getColumnIndexOrThrow(_stmt, "searchTokens")
       val _columnIndexOfFileNameNormalized: Int = getColumnIndexOrThrow(_stmt,
           "fileNameNormalized")
       val _columnIndexOfFolderNameNormalized: Int = getColumnIndexOrThrow(_stmt,
           "folderNameNormalized")
       val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
       val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
       val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
       val _columnIndexOfGainDb: Int = getColumnIndexOrThrow(_stmt, "gainDb")
       val _columnIndexOfLoudnessScanned: Int = getColumnIndexOrThrow(_stmt, "loudnessScanned")
       // Without a LIMIT, the list holds every song directly inside the folder, however many there
       // are.
       val _result: MutableList<SongEntity> = mutableListOf()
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
         _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
         val _tmpGainDb: Float
         _tmpGainDb = _stmt.getDouble(_columnIndexOfGainDb).toFloat()
         val _tmpLoudnessScanned: Boolean
         val _tmp: Int
         _tmp = _stmt.getLong(_columnIndexOfLoudnessScanned).toInt()
         _tmpLoudnessScanned = _tmp != 0
         _item =
             SongEntity(_tmpPath,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpDuration,_tmpCurrentPlayPosition,_tmpTitleNormalized,_tmpTitleCleanNormalized,_tmpTitleSegmentsNormalized,_tmpArtistNormalized,_tmpAlbumNormalized,_tmpSearchTokens,_tmpFileNameNormalized,_tmpFolderNameNormalized,_tmpLastModified,_tmpLastPlayedAt,_tmpPlayCount,_tmpGainDb,_tmpLoudnessScanned)
         _result.add(_item)
       }
       // An empty list means no path lies directly in that folder, even if subfolders contain
       // songs.
       return _result
     } finally {
       // Closed in finally like the other branches, after both bindings and the full scan.
       _stmt.close()
     }
      }
      // Searches the raw title for argument as a substring, ignoring ASCII case, capped at 50
      // songs.
      14 -> {
     val _connection = o as SQLiteConnection
     // Searches the title as stored, unlike kinds 4, 5 and 9, which search the normalized title
     // columns. For example, 'night' matches both 'Silent Night' and 'Nightfall'.
     val _sql: String = "SELECT * FROM songs WHERE title LIKE '%' || ? || '%' COLLATE NOCASE LIMIT 50"
     val _stmt: SQLiteStatement = _connection.prepare(_sql)
     try {
       val _argIndex: Int = 1
       _stmt.bindText(_argIndex, argument)
       val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
       val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
       val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
       val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
       val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
       val _columnIndexOfCurrentPlayPosition: Int = getColumnIndexOrThrow(_stmt, "currentPlayPosition")
       val _columnIndexOfTitleNormalized: Int = getColumnIndexOrThrow(_stmt, "titleNormalized")
       val _columnIndexOfTitleCleanNormalized: Int = getColumnIndexOrThrow(_stmt,
           "titleCleanNormalized")
       val _columnIndexOfTitleSegmentsNormalized: Int = getColumnIndexOrThrow(_stmt,
           "titleSegmentsNormalized")
       val _columnIndexOfArtistNormalized: Int = getColumnIndexOrThrow(_stmt, "artistNormalized")
       val _columnIndexOfAlbumNormalized: Int = getColumnIndexOrThrow(_stmt, "albumNormalized")
       val _columnIndexOfSearchTokens: Int = getColumnIndexOrThrow(_stmt, "searchTokens")
       val _columnIndexOfFileNameNormalized: Int = getColumnIndexOrThrow(_stmt,
           "fileNameNormalized")
       val _columnIndexOfFolderNameNormalized: Int = getColumnIndexOrThrow(_stmt,
           "folderNameNormalized")
       val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
       val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
       val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
       val _columnIndexOfGainDb: Int = getColumnIndexOrThrow(_stmt, "gainDb")
       val _columnIndexOfLoudnessScanned: Int = getColumnIndexOrThrow(_stmt, "loudnessScanned")
       // Starts empty and is returned as is when no title contains argument.
       val _result: MutableList<SongEntity> = mutableListOf()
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
         _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
         val _tmpGainDb: Float
         _tmpGainDb = _stmt.getDouble(_columnIndexOfGainDb).toFloat()
         val _tmpLoudnessScanned: Boolean
         val _tmp: Int
         _tmp = _stmt.getLong(_columnIndexOfLoudnessScanned).toInt()
         _tmpLoudnessScanned = _tmp != 0
         _item =
             SongEntity(_tmpPath,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpDuration,_tmpCurrentPlayPosition,_tmpTitleNormalized,_tmpTitleCleanNormalized,_tmpTitleSegmentsNormalized,_tmpArtistNormalized,_tmpAlbumNormalized,_tmpSearchTokens,_tmpFileNameNormalized,_tmpFolderNameNormalized,_tmpLastModified,_tmpLastPlayedAt,_tmpPlayCount,_tmpGainDb,_tmpLoudnessScanned)
         _result.add(_item)
       }
       // This is the last database branch; any kind not listed falls through to the text merge
       // below.
       return _result
     } finally {
       // Closing here ends the last branch that uses a statement; the text branch below uses no
       // database resource.
       _stmt.close()
     }
      }
      else -> {
        // Blank input keeps the longer of the two texts; otherwise both are merged
        val text = o as String
        // A null or non-String o fails the cast above and throws. isBlank treats empty text and
        // whitespace-only text the same way, so both take this path.
        return if (text.isBlank()) {
          // Example: text '  ' (length 2) with argument 'abc' (length 3) returns 'abc', and text '
          // ' (length 4) with argument 'ab' returns the spaces. When the lengths are equal, text
          // is returned, because the test is strictly less-than.
          if (text.length < argument.length) argument else text
        } else {
          // Argument always comes first: argument 'ab' and text 'cd' give 'abcd'. No separator is
          // inserted, and an empty argument returns text unchanged.
          argument + text
        }
      }
    }
  }
}
