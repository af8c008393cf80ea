/*
 * Looks up songs by title, artist and album in one of three ways chosen by variant. The first two
 * ways use exact case-insensitive equality, on the display columns or on the normalized columns.
 * The third way uses substring matching against normalized artist, album, file and folder names,
 * capped at 50 rows. Each branch prepares its own SQL, binds the three optional strings to its
 * positional placeholders, resolves every column once, maps each row into a SongEntity and closes
 * the statement in a finally block. A null argument drops its filter in the exact modes but
 * switches its group off in the substring mode, so an all-null input returns every song in the
 * exact modes and none in the substring mode.
 */
package app.dao

import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import vn.ixlavel.myassistant.data.local.entity.SongEntity

/**
 * The three strings are bound exactly as given, with no trimming or normalization here. In variant
 * 1 they are compared directly with the stored normalized values, so they only match when they
 * already have that form.
 */
class SongSearchQuery(
  val variant: Int,
  val title: String?,
  val artist: String?,
  val album: String?,
) : Function1<SQLiteConnection, List<SongEntity>> {
  /**
   * Variants 0 and 1 are selected by value, and every other value, including negative ones, falls
   * through to the substring search.
   */
  public override fun invoke(_connection: SQLiteConnection): List<SongEntity> = when (variant)  {
      0 -> {
        // Each filter is written as (? IS NULL OR column = ? COLLATE NOCASE), so a null argument
        // makes its whole term true and removes that filter. For example, title "Intro" with a
        // null artist and album returns every song whose title is intro in any ASCII casing.
        // NOCASE folds only ASCII letters, so accented characters must match exactly.
        val _sql: String =
            """
                |
                |        SELECT * FROM songs
                |        WHERE (? IS NULL OR title = ? COLLATE NOCASE)
                |          AND (? IS NULL OR artist = ? COLLATE NOCASE)
                |          AND (? IS NULL OR album = ? COLLATE NOCASE)
                |        
                """.trimMargin()
        // The SQL has six placeholders, two per filter, and they are bound strictly in the order
        // they appear in the text.
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          var _argIndex: Int = 1
          // Placeholder 1 is the IS NULL test and placeholder 2 is the comparison. Both receive
          // title, so the test and the match always agree on whether the filter is active.
          if (title == null) {
            _stmt.bindNull(_argIndex)
          } else {
            _stmt.bindText(_argIndex, title)
          }
          _argIndex = 2
          // When title is null this binds "title = NULL", which is never true, but the IS NULL
          // test at placeholder 1 has already made the term true.
          if (title == null) {
            _stmt.bindNull(_argIndex)
          } else {
            _stmt.bindText(_argIndex, title)
          }
          _argIndex = 3
          // Artist fills placeholders 3 and 4 in the same pattern as title.
          if (artist == null) {
            _stmt.bindNull(_argIndex)
          } else {
            _stmt.bindText(_argIndex, artist)
          }
          _argIndex = 4
          if (artist == null) {
            _stmt.bindNull(_argIndex)
          } else {
            _stmt.bindText(_argIndex, artist)
          }
          _argIndex = 5
          // Album fills placeholders 5 and 6. An empty string is not null, so "" keeps the filter
          // active and only matches songs whose album is empty.
          if (album == null) {
            _stmt.bindNull(_argIndex)
          } else {
            _stmt.bindText(_argIndex, album)
          }
          _argIndex = 6
          if (album == null) {
            _stmt.bindNull(_argIndex)
          } else {
            _stmt.bindText(_argIndex, album)
          }
          // SELECT * makes column positions depend on the table layout, so each position is looked
          // up by name once per query. A missing column throws before any row is read.
          val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
          val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
          val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
          val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
          val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
          val _columnIndexOfCurrentPlayPosition: Int =
              getColumnIndexOrThrow(_stmt, "currentPlayPosition")
          val _columnIndexOfTitleNormalized: Int = getColumnIndexOrThrow(_stmt, "titleNormalized")
          val _columnIndexOfTitleCleanNormalized: Int =
              getColumnIndexOrThrow(_stmt, "titleCleanNormalized")
          val _columnIndexOfTitleSegmentsNormalized: Int =
              getColumnIndexOrThrow(_stmt, "titleSegmentsNormalized")
          val _columnIndexOfArtistNormalized: Int =
              getColumnIndexOrThrow(_stmt, "artistNormalized")
          val _columnIndexOfAlbumNormalized: Int = getColumnIndexOrThrow(_stmt, "albumNormalized")
          val _columnIndexOfSearchTokens: Int = getColumnIndexOrThrow(_stmt, "searchTokens")
          val _columnIndexOfFileNameNormalized: Int =
              getColumnIndexOrThrow(_stmt, "fileNameNormalized")
          val _columnIndexOfFolderNameNormalized: Int =
              getColumnIndexOrThrow(_stmt, "folderNameNormalized")
          val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
          val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
          val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
          val _columnIndexOfGainDb: Int = getColumnIndexOrThrow(_stmt, "gainDb")
          val _columnIndexOfLoudnessScanned: Int = getColumnIndexOrThrow(_stmt, "loudnessScanned")
          // The query has no ORDER BY, so rows come back in whatever order SQLite scans them.
          val _result: MutableList<SongEntity> = mutableListOf()
          // Each step advances to the next matching row, and when nothing matches the loop never
          // runs and the list stays empty.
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
            // playCount narrows from Long to Int and keeps only the low 32 bits when the stored
            // value is out of range.
            _tmpPlayCount = _stmt.getLong(_columnIndexOfPlayCount).toInt()
            val _tmpGainDb: Float
            // gainDb narrows from Double to Float and is rounded to float precision.
            _tmpGainDb = _stmt.getDouble(_columnIndexOfGainDb).toFloat()
            val _tmpLoudnessScanned: Boolean
            // Any value whose low 32 bits are nonzero reads as true: a stored 1 gives true and a
            // stored 0 gives false.
            _tmpLoudnessScanned = _stmt.getLong(_columnIndexOfLoudnessScanned).toInt() != 0
            // SongEntity's arguments are positional, so this list must follow its parameter order
            // exactly.
            _item =
                SongEntity(_tmpPath,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpDuration,_tmpCurrentPlayPosition,_tmpTitleNormalized,_tmpTitleCleanNormalized,_tmpTitleSegmentsNormalized,_tmpArtistNormalized,_tmpAlbumNormalized,_tmpSearchTokens,_tmpFileNameNormalized,_tmpFolderNameNormalized,_tmpLastModified,_tmpLastPlayedAt,_tmpPlayCount,_tmpGainDb,_tmpLoudnessScanned)
            _result.add(_item)
          }
          // The list is the value of the try block and therefore of this when branch. finally runs
          // before the list reaches the caller but does not change it.
          _result
        } finally {
          // Closing here frees the statement both on success and when binding, lookup or stepping
          // throws.
          _stmt.close()
        }
      }
      // Variant 1 applies the same three optional equality filters to titleNormalized,
      // artistNormalized and albumNormalized instead of the display columns, using an identical
      // placeholder layout.
      1 -> {
        // For example, title "intro" with a null artist and album matches a row whose
        // titleNormalized is "intro" or "INTRO", whatever that row's displayed title is.
        val _sql: String =
            """
                |
                |        SELECT * FROM songs
                |        WHERE (? IS NULL OR titleNormalized = ? COLLATE NOCASE)
                |          AND (? IS NULL OR artistNormalized = ? COLLATE NOCASE)
                |          AND (? IS NULL OR albumNormalized = ? COLLATE NOCASE)
                |        
                """.trimMargin()
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          // The bindings mirror variant 0: title at 1 and 2, artist at 3 and 4, album at 5 and 6.
          // The SQL text and these indices have to change together.
          var _argIndex: Int = 1
          if (title == null) {
            _stmt.bindNull(_argIndex)
          } else {
            _stmt.bindText(_argIndex, title)
          }
          _argIndex = 2
          if (title == null) {
            _stmt.bindNull(_argIndex)
          } else {
            _stmt.bindText(_argIndex, title)
          }
          _argIndex = 3
          if (artist == null) {
            _stmt.bindNull(_argIndex)
          } else {
            _stmt.bindText(_argIndex, artist)
          }
          _argIndex = 4
          if (artist == null) {
            _stmt.bindNull(_argIndex)
          } else {
            _stmt.bindText(_argIndex, artist)
          }
          _argIndex = 5
          if (album == null) {
            _stmt.bindNull(_argIndex)
          } else {
            _stmt.bindText(_argIndex, album)
          }
          _argIndex = 6
          if (album == null) {
            _stmt.bindNull(_argIndex)
          } else {
            _stmt.bindText(_argIndex, album)
          }
          // Column lookup is repeated here because each branch prepares its own statement, and
          // positions are only valid for the statement they came from.
          val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
          val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
          val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
          val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
          val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
          val _columnIndexOfCurrentPlayPosition: Int =
              getColumnIndexOrThrow(_stmt, "currentPlayPosition")
          val _columnIndexOfTitleNormalized: Int = getColumnIndexOrThrow(_stmt, "titleNormalized")
          val _columnIndexOfTitleCleanNormalized: Int =
              getColumnIndexOrThrow(_stmt, "titleCleanNormalized")
          val _columnIndexOfTitleSegmentsNormalized: Int =
              getColumnIndexOrThrow(_stmt, "titleSegmentsNormalized")
          val _columnIndexOfArtistNormalized: Int =
              getColumnIndexOrThrow(_stmt, "artistNormalized")
          val _columnIndexOfAlbumNormalized: Int = getColumnIndexOrThrow(_stmt, "albumNormalized")
          val _columnIndexOfSearchTokens: Int = getColumnIndexOrThrow(_stmt, "searchTokens")
          val _columnIndexOfFileNameNormalized: Int =
              getColumnIndexOrThrow(_stmt, "fileNameNormalized")
          val _columnIndexOfFolderNameNormalized: Int =
              getColumnIndexOrThrow(_stmt, "folderNameNormalized")
          val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
          val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
          val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
          val _columnIndexOfGainDb: Int = getColumnIndexOrThrow(_stmt, "gainDb")
          val _columnIndexOfLoudnessScanned: Int = getColumnIndexOrThrow(_stmt, "loudnessScanned")
          val _result: MutableList<SongEntity> = mutableListOf()
          // Row mapping is identical in all three branches, so any change to SongEntity's columns
          // has to be applied to each branch.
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
            _tmpLoudnessScanned = _stmt.getLong(_columnIndexOfLoudnessScanned).toInt() != 0
            _item =
                SongEntity(_tmpPath,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpDuration,_tmpCurrentPlayPosition,_tmpTitleNormalized,_tmpTitleCleanNormalized,_tmpTitleSegmentsNormalized,_tmpArtistNormalized,_tmpAlbumNormalized,_tmpSearchTokens,_tmpFileNameNormalized,_tmpFolderNameNormalized,_tmpLastModified,_tmpLastPlayedAt,_tmpPlayCount,_tmpGainDb,_tmpLoudnessScanned)
            _result.add(_item)
          }
          // An empty list is returned, not null, when no row passes the filters.
          _result
        } finally {
          _stmt.close()
        }
      }
      else -> {
        // Each group starts with ? IS NOT NULL, so a null argument switches its group off instead
        // of matching everything, and all three null gives an empty result. Title is matched only
        // against file and folder names. Artist and album are also matched against their own
        // normalized column. LIKE ignores ASCII case, and a % or _ inside an argument acts as a
        // wildcard. An empty string produces the pattern '%%', which matches any non-null value,
        // so "" returns up to 50 songs.
        val _sql: String =
            """
                |
                |        SELECT * FROM songs WHERE
                |        (? IS NOT NULL AND (
                |            fileNameNormalized LIKE '%' || ? || '%' OR
                |            folderNameNormalized LIKE '%' || ? || '%'
                |        )) OR
                |        (? IS NOT NULL AND (
                |            artistNormalized LIKE '%' || ? || '%' OR
                |            fileNameNormalized LIKE '%' || ? || '%' OR
                |            folderNameNormalized LIKE '%' || ? || '%'
                |        )) OR
                |        (? IS NOT NULL AND (
                |            albumNormalized LIKE '%' || ? || '%' OR
                |            fileNameNormalized LIKE '%' || ? || '%' OR
                |            folderNameNormalized LIKE '%' || ? || '%'
                |        ))
                |        LIMIT 50
                |        
                """.trimMargin()
        // LIMIT 50 has no ORDER BY, so when more than 50 rows match, SQLite decides which ones are
        // returned.
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          // Placeholders 1 to 3 all take title: the null test, then the file-name pattern and the
          // folder-name pattern.
          var _argIndex: Int = 1
          if (title == null) {
            _stmt.bindNull(_argIndex)
          } else {
            _stmt.bindText(_argIndex, title)
          }
          _argIndex = 2
          if (title == null) {
            _stmt.bindNull(_argIndex)
          } else {
            _stmt.bindText(_argIndex, title)
          }
          _argIndex = 3
          if (title == null) {
            _stmt.bindNull(_argIndex)
          } else {
            _stmt.bindText(_argIndex, title)
          }
          // Placeholders 4 to 7 take artist: the null test plus three patterns for artist, file
          // name and folder name, one more slot than the title group.
          _argIndex = 4
          if (artist == null) {
            _stmt.bindNull(_argIndex)
          } else {
            _stmt.bindText(_argIndex, artist)
          }
          _argIndex = 5
          if (artist == null) {
            _stmt.bindNull(_argIndex)
          } else {
            _stmt.bindText(_argIndex, artist)
          }
          _argIndex = 6
          if (artist == null) {
            _stmt.bindNull(_argIndex)
          } else {
            _stmt.bindText(_argIndex, artist)
          }
          _argIndex = 7
          if (artist == null) {
            _stmt.bindNull(_argIndex)
          } else {
            _stmt.bindText(_argIndex, artist)
          }
          // Placeholders 8 to 11 take album in the same four-slot layout, for eleven in total.
          // Adding a column to any group shifts every later index.
          _argIndex = 8
          if (album == null) {
            _stmt.bindNull(_argIndex)
          } else {
            _stmt.bindText(_argIndex, album)
          }
          _argIndex = 9
          if (album == null) {
            _stmt.bindNull(_argIndex)
          } else {
            _stmt.bindText(_argIndex, album)
          }
          _argIndex = 10
          if (album == null) {
            _stmt.bindNull(_argIndex)
          } else {
            _stmt.bindText(_argIndex, album)
          }
          _argIndex = 11
          if (album == null) {
            _stmt.bindNull(_argIndex)
          } else {
            _stmt.bindText(_argIndex, album)
          }
          // Positions are resolved once against this statement, and a missing column throws before
          // stepping begins.
          val _columnIndexOfPath: Int = getColumnIndexOrThrow(_stmt, "path")
          val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
          val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
          val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
          val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
          val _columnIndexOfCurrentPlayPosition: Int =
              getColumnIndexOrThrow(_stmt, "currentPlayPosition")
          val _columnIndexOfTitleNormalized: Int = getColumnIndexOrThrow(_stmt, "titleNormalized")
          val _columnIndexOfTitleCleanNormalized: Int =
              getColumnIndexOrThrow(_stmt, "titleCleanNormalized")
          val _columnIndexOfTitleSegmentsNormalized: Int =
              getColumnIndexOrThrow(_stmt, "titleSegmentsNormalized")
          val _columnIndexOfArtistNormalized: Int =
              getColumnIndexOrThrow(_stmt, "artistNormalized")
          val _columnIndexOfAlbumNormalized: Int = getColumnIndexOrThrow(_stmt, "albumNormalized")
          val _columnIndexOfSearchTokens: Int = getColumnIndexOrThrow(_stmt, "searchTokens")
          val _columnIndexOfFileNameNormalized: Int =
              getColumnIndexOrThrow(_stmt, "fileNameNormalized")
          val _columnIndexOfFolderNameNormalized: Int =
              getColumnIndexOrThrow(_stmt, "folderNameNormalized")
          val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "lastModified")
          val _columnIndexOfLastPlayedAt: Int = getColumnIndexOrThrow(_stmt, "lastPlayedAt")
          val _columnIndexOfPlayCount: Int = getColumnIndexOrThrow(_stmt, "playCount")
          val _columnIndexOfGainDb: Int = getColumnIndexOrThrow(_stmt, "gainDb")
          val _columnIndexOfLoudnessScanned: Int = getColumnIndexOrThrow(_stmt, "loudnessScanned")
          val _result: MutableList<SongEntity> = mutableListOf()
          // The groups are combined with OR inside one WHERE clause, so a row matching on both
          // title and artist appears once, not twice.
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
            _tmpLoudnessScanned = _stmt.getLong(_columnIndexOfLoudnessScanned).toInt() != 0
            _item =
                SongEntity(_tmpPath,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpDuration,_tmpCurrentPlayPosition,_tmpTitleNormalized,_tmpTitleCleanNormalized,_tmpTitleSegmentsNormalized,_tmpArtistNormalized,_tmpAlbumNormalized,_tmpSearchTokens,_tmpFileNameNormalized,_tmpFolderNameNormalized,_tmpLastModified,_tmpLastPlayedAt,_tmpPlayCount,_tmpGainDb,_tmpLoudnessScanned)
            _result.add(_item)
          }
          // The list holds at most 50 entities because of the LIMIT.
          _result
        } finally {
          // finally closes the statement whether the loop completes or a read throws.
          _stmt.close()
        }
      }
    }
}
