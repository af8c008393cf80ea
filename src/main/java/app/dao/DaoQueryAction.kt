/*
 * Dispatches on a kind fixed at construction to one of many small operations behind a single
 * function type. Kinds 0 to 7 run SQL on the SQLiteConnection passed as the argument and read or
 * clear the addresses and songs tables. Kinds 8 to 16 treat the argument as a string, statement,
 * source, exception or call result and transform or log it. The argument is cast to whatever the
 * chosen kind expects, so a mismatched argument throws ClassCastException, and the caller must
 * cast the Any? result back to its real type.
 */
package app.dao

import android.util.Log
import androidx.room.util.getColumnIndexOrThrow
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.google.firebase.functions.HttpsCallableResult
import vn.ixlavel.myassistant.Logger
import vn.ixlavel.myassistant.data.local.TextNormalizer
import vn.ixlavel.myassistant.data.local.entity.AddressEntity
import vn.ixlavel.myassistant.data.local.entity.SongEntity
import vn.ixlavel.myassistant.music.MusicSource

/**
 * kind is a val that is read on every call, so one instance always performs the same operation.
 */
class DaoQueryAction(@JvmField val kind: Int) : (Any?) -> Any? {
    /**
     * Every kind outside 0 to 16, including negative values, falls to the last branch, which casts
     * the argument to String and returns TextNormalizer.normalizeForSearch of it.
     */
    override fun invoke(p1: Any?): Any? =
        when (kind) {
            // Counts address rows. COUNT(*) yields exactly one row, so the 0 fallback applies only
            // if stepping returns no row, and the Long count is narrowed to Int.
            0 ->
                run {
					val _connection = p1 as SQLiteConnection
                    val _result = _connection.prepare("SELECT COUNT(*) FROM addresses")
                    try {
                        if (_result.step()) {
                            _result.getLong(0).toInt()
                        } else {
                            0
                        }
                    } finally {
                        // The finally block closes the statement whether the read succeeds or
                        // throws, and every SQL branch below follows the same pattern.
                        _result.close()
                    }
                }

            // Removes every address row, since there is no WHERE clause, and returns Unit rather
            // than a count of deleted rows.
            1 ->
                run {
					val _connection = p1 as SQLiteConnection
                    val _result = _connection.prepare("DELETE FROM addresses")
                    try {
                        // One step is enough to run a DELETE, because it produces no result rows.
                        _result.step()
                    } finally {
                        _result.close()
                    }
                    Unit
                }

            // Lists addresses whose name is the empty text, sorted by address. Kind 3 takes the
            // rows with a non-empty name, sorted by name. A NULL name matches neither comparison,
            // so such rows appear only in kind 4.
            2 ->
                run {
					val _connection = p1 as SQLiteConnection
                    val _result = _connection.prepare("SELECT * FROM addresses WHERE name = '' ORDER BY address ASC")
                    try {
                        // Column positions are looked up by name once, before the loop, so the
                        // mapping works in whatever order SELECT * returns the columns; a missing
                        // column throws here instead of reading the wrong field.
                        val _columnIndexOfId = getColumnIndexOrThrow(_result, "id")
                        val _columnIndexOfName = getColumnIndexOrThrow(_result, "name")
                        val _columnIndexOfAddress = getColumnIndexOrThrow(_result, "address")
                        val _columnIndexOfCoordinates = getColumnIndexOrThrow(_result, "coordinates")
                        // nameNormalized is read back as stored; nothing here recomputes it from
                        // name.
                        val _columnIndexOfNameNormalized = getColumnIndexOrThrow(_result, "nameNormalized")
                        val _result_1 = mutableListOf<AddressEntity>()
                        // Each step moves to the next row and returns false after the last one, so
                        // an empty result gives an empty list, never null.
                        while (_result.step()) {
                            val _item: AddressEntity =
                                AddressEntity(
                                    id = _result.getLong(_columnIndexOfId),
                                    name = _result.getText(_columnIndexOfName),
                                    address = _result.getText(_columnIndexOfAddress),
                                    coordinates = _result.getText(_columnIndexOfCoordinates),
                                    nameNormalized = _result.getText(_columnIndexOfNameNormalized),
                                )
                            _result_1.add(_item)
                        }
                        // The list is the value of the try block and is returned after finally has
                        // closed the statement.
                        _result_1
                    } finally {
                        _result.close()
                    }
                }

            // Lists addresses with a non-empty name in ascending name order, using the same column
            // mapping as kind 2.
            3 ->
                run {
					val _connection = p1 as SQLiteConnection
                    val _result = _connection.prepare("SELECT * FROM addresses WHERE name != '' ORDER BY name ASC")
                    try {
                        val _columnIndexOfId = getColumnIndexOrThrow(_result, "id")
                        val _columnIndexOfName = getColumnIndexOrThrow(_result, "name")
                        val _columnIndexOfAddress = getColumnIndexOrThrow(_result, "address")
                        val _columnIndexOfCoordinates = getColumnIndexOrThrow(_result, "coordinates")
                        val _columnIndexOfNameNormalized = getColumnIndexOrThrow(_result, "nameNormalized")
                        val _result_1 = mutableListOf<AddressEntity>()
                        while (_result.step()) {
                            val _item: AddressEntity =
                                AddressEntity(
                                    id = _result.getLong(_columnIndexOfId),
                                    name = _result.getText(_columnIndexOfName),
                                    address = _result.getText(_columnIndexOfAddress),
                                    coordinates = _result.getText(_columnIndexOfCoordinates),
                                    nameNormalized = _result.getText(_columnIndexOfNameNormalized),
                                )
                            _result_1.add(_item)
                        }
                        _result_1
                    } finally {
                        _result.close()
                    }
                }

            // Lists every address ordered by name, with address deciding only between equal names.
            // For example, rows (B,x), (A,z), (A,y) come back as (A,y), (A,z), (B,x).
            4 ->
                run {
					val _connection = p1 as SQLiteConnection
                    val _result = _connection.prepare("SELECT * FROM addresses ORDER BY name ASC, address ASC")
                    try {
                        val _columnIndexOfId = getColumnIndexOrThrow(_result, "id")
                        val _columnIndexOfName = getColumnIndexOrThrow(_result, "name")
                        val _columnIndexOfAddress = getColumnIndexOrThrow(_result, "address")
                        val _columnIndexOfCoordinates = getColumnIndexOrThrow(_result, "coordinates")
                        val _columnIndexOfNameNormalized = getColumnIndexOrThrow(_result, "nameNormalized")
                        val _result_1 = mutableListOf<AddressEntity>()
                        while (_result.step()) {
                            val _item: AddressEntity =
                                AddressEntity(
                                    id = _result.getLong(_columnIndexOfId),
                                    name = _result.getText(_columnIndexOfName),
                                    address = _result.getText(_columnIndexOfAddress),
                                    coordinates = _result.getText(_columnIndexOfCoordinates),
                                    nameNormalized = _result.getText(_columnIndexOfNameNormalized),
                                )
                            _result_1.add(_item)
                        }
                        _result_1
                    } finally {
                        _result.close()
                    }
                }

            // Counts song rows the same way kind 0 counts addresses, returning 0 only when no row
            // is stepped.
            5 ->
                run {
					val _connection = p1 as SQLiteConnection
                    val _result = _connection.prepare("SELECT COUNT(*) FROM songs")
                    try {
                        if (_result.step()) {
                            // toInt keeps the count exact as long as it does not exceed
                            // Int.MAX_VALUE.
                            _result.getLong(0).toInt()
                        } else {
                            0
                        }
                    } finally {
                        _result.close()
                    }
                }

            // Loads only songs whose loudnessScanned column is 0, so every entity this returns has
            // loudnessScanned false.
            6 ->
                run {
					val _connection = p1 as SQLiteConnection
                    val _result = _connection.prepare("SELECT * FROM songs WHERE loudnessScanned = 0")
                    try {
                        // All nineteen columns are resolved by name up front. A column added to
                        // this mapping must be looked up here and passed to the constructor below,
                        // and kind 7 repeats the same mapping.
                        val _columnIndexOfPath = getColumnIndexOrThrow(_result, "path")
                        val _columnIndexOfTitle = getColumnIndexOrThrow(_result, "title")
                        val _columnIndexOfArtist = getColumnIndexOrThrow(_result, "artist")
                        val _columnIndexOfAlbum = getColumnIndexOrThrow(_result, "album")
                        val _columnIndexOfDuration = getColumnIndexOrThrow(_result, "duration")
                        val _columnIndexOfCurrentPlayPosition = getColumnIndexOrThrow(_result, "currentPlayPosition")
                        val _columnIndexOfTitleNormalized = getColumnIndexOrThrow(_result, "titleNormalized")
                        val _columnIndexOfTitleCleanNormalized = getColumnIndexOrThrow(_result, "titleCleanNormalized")
                        val _columnIndexOfTitleSegmentsNormalized = getColumnIndexOrThrow(_result, "titleSegmentsNormalized")
                        val _columnIndexOfArtistNormalized = getColumnIndexOrThrow(_result, "artistNormalized")
                        val _columnIndexOfAlbumNormalized = getColumnIndexOrThrow(_result, "albumNormalized")
                        val _columnIndexOfSearchTokens = getColumnIndexOrThrow(_result, "searchTokens")
                        val _columnIndexOfFileNameNormalized = getColumnIndexOrThrow(_result, "fileNameNormalized")
                        val _columnIndexOfFolderNameNormalized = getColumnIndexOrThrow(_result, "folderNameNormalized")
                        // lastModified and lastPlayedAt are read as raw Longs with no conversion.
                        val _columnIndexOfLastModified = getColumnIndexOrThrow(_result, "lastModified")
                        val _columnIndexOfLastPlayedAt = getColumnIndexOrThrow(_result, "lastPlayedAt")
                        val _columnIndexOfPlayCount = getColumnIndexOrThrow(_result, "playCount")
                        val _columnIndexOfGainDb = getColumnIndexOrThrow(_result, "gainDb")
                        val _columnIndexOfLoudnessScanned = getColumnIndexOrThrow(_result, "loudnessScanned")
                        val _result_1 = mutableListOf<SongEntity>()
                        while (_result.step()) {
                            // The statement reads only Long and Double values, so playCount is
                            // narrowed to Int, gainDb to Float, and loudnessScanned becomes true
                            // for any nonzero value; for example, 2 maps to true and 0 to false.
                            val _item: SongEntity =
                                SongEntity(
                                    path = _result.getText(_columnIndexOfPath),
                                    title = _result.getText(_columnIndexOfTitle),
                                    artist = _result.getText(_columnIndexOfArtist),
                                    album = _result.getText(_columnIndexOfAlbum),
                                    duration = _result.getLong(_columnIndexOfDuration),
                                    currentPlayPosition = _result.getLong(_columnIndexOfCurrentPlayPosition),
                                    titleNormalized = _result.getText(_columnIndexOfTitleNormalized),
                                    titleCleanNormalized = _result.getText(_columnIndexOfTitleCleanNormalized),
                                    titleSegmentsNormalized = _result.getText(_columnIndexOfTitleSegmentsNormalized),
                                    artistNormalized = _result.getText(_columnIndexOfArtistNormalized),
                                    albumNormalized = _result.getText(_columnIndexOfAlbumNormalized),
                                    searchTokens = _result.getText(_columnIndexOfSearchTokens),
                                    fileNameNormalized = _result.getText(_columnIndexOfFileNameNormalized),
                                    folderNameNormalized = _result.getText(_columnIndexOfFolderNameNormalized),
                                    lastModified = _result.getLong(_columnIndexOfLastModified),
                                    lastPlayedAt = _result.getLong(_columnIndexOfLastPlayedAt),
                                    playCount = _result.getLong(_columnIndexOfPlayCount).toInt(),
                                    gainDb = _result.getDouble(_columnIndexOfGainDb).toFloat(),
                                    loudnessScanned = _result.getLong(_columnIndexOfLoudnessScanned).toInt() != 0,
                                )
                            _result_1.add(_item)
                        }
                        _result_1
                    } finally {
                        _result.close()
                    }
                }

            // Loads every song with the same mapping as kind 6, including rows already scanned, so
            // loudnessScanned may be true or false here.
            7 ->
                run {
					val _connection = p1 as SQLiteConnection
                    val _result = _connection.prepare("SELECT * FROM songs")
                    try {
                        val _columnIndexOfPath = getColumnIndexOrThrow(_result, "path")
                        val _columnIndexOfTitle = getColumnIndexOrThrow(_result, "title")
                        val _columnIndexOfArtist = getColumnIndexOrThrow(_result, "artist")
                        val _columnIndexOfAlbum = getColumnIndexOrThrow(_result, "album")
                        val _columnIndexOfDuration = getColumnIndexOrThrow(_result, "duration")
                        val _columnIndexOfCurrentPlayPosition = getColumnIndexOrThrow(_result, "currentPlayPosition")
                        val _columnIndexOfTitleNormalized = getColumnIndexOrThrow(_result, "titleNormalized")
                        val _columnIndexOfTitleCleanNormalized = getColumnIndexOrThrow(_result, "titleCleanNormalized")
                        val _columnIndexOfTitleSegmentsNormalized = getColumnIndexOrThrow(_result, "titleSegmentsNormalized")
                        val _columnIndexOfArtistNormalized = getColumnIndexOrThrow(_result, "artistNormalized")
                        val _columnIndexOfAlbumNormalized = getColumnIndexOrThrow(_result, "albumNormalized")
                        val _columnIndexOfSearchTokens = getColumnIndexOrThrow(_result, "searchTokens")
                        val _columnIndexOfFileNameNormalized = getColumnIndexOrThrow(_result, "fileNameNormalized")
                        val _columnIndexOfFolderNameNormalized = getColumnIndexOrThrow(_result, "folderNameNormalized")
                        val _columnIndexOfLastModified = getColumnIndexOrThrow(_result, "lastModified")
                        val _columnIndexOfLastPlayedAt = getColumnIndexOrThrow(_result, "lastPlayedAt")
                        val _columnIndexOfPlayCount = getColumnIndexOrThrow(_result, "playCount")
                        val _columnIndexOfGainDb = getColumnIndexOrThrow(_result, "gainDb")
                        val _columnIndexOfLoudnessScanned = getColumnIndexOrThrow(_result, "loudnessScanned")
                        val _result_1 = mutableListOf<SongEntity>()
                        // Rows are added in the order SQLite returns them; with no ORDER BY, that
                        // order is not guaranteed.
                        while (_result.step()) {
                            val _item: SongEntity =
                                SongEntity(
                                    path = _result.getText(_columnIndexOfPath),
                                    title = _result.getText(_columnIndexOfTitle),
                                    artist = _result.getText(_columnIndexOfArtist),
                                    album = _result.getText(_columnIndexOfAlbum),
                                    duration = _result.getLong(_columnIndexOfDuration),
                                    currentPlayPosition = _result.getLong(_columnIndexOfCurrentPlayPosition),
                                    titleNormalized = _result.getText(_columnIndexOfTitleNormalized),
                                    titleCleanNormalized = _result.getText(_columnIndexOfTitleCleanNormalized),
                                    titleSegmentsNormalized = _result.getText(_columnIndexOfTitleSegmentsNormalized),
                                    artistNormalized = _result.getText(_columnIndexOfArtistNormalized),
                                    albumNormalized = _result.getText(_columnIndexOfAlbumNormalized),
                                    searchTokens = _result.getText(_columnIndexOfSearchTokens),
                                    fileNameNormalized = _result.getText(_columnIndexOfFileNameNormalized),
                                    folderNameNormalized = _result.getText(_columnIndexOfFolderNameNormalized),
                                    lastModified = _result.getLong(_columnIndexOfLastModified),
                                    lastPlayedAt = _result.getLong(_columnIndexOfLastPlayedAt),
                                    playCount = _result.getLong(_columnIndexOfPlayCount).toInt(),
                                    gainDb = _result.getDouble(_columnIndexOfGainDb).toFloat(),
                                    loudnessScanned = _result.getLong(_columnIndexOfLoudnessScanned).toInt() != 0,
                                )
                            _result_1.add(_item)
                        }
                        _result_1
                    } finally {
                        _result.close()
                    }
                }

            // This branch and the ones after it build a lambda and invoke it at once with the cast
            // argument, so the lambda's last expression is the branch result. This one appends an
            // asterisk, so "rock" becomes "rock*".
            8 ->
                (@Suppress("UNUSED_EXPRESSION") { input: String ->
                            "$input*"
                        })(p1 as String)

            // Returns the MusicSource argument's code property unchanged.
            9 ->
                (@Suppress("UNUSED_EXPRESSION") { it: MusicSource ->
                            it.code
                        })(p1 as MusicSource)

            // Advances the given statement by one step and returns step()'s Boolean, which is true
            // when a row is available. The statement is neither reset nor closed here, so the
            // caller still owns it.
            10 ->
                (@Suppress("UNUSED_EXPRESSION") { it: SQLiteStatement ->
                            it.step()
                        })(p1 as SQLiteStatement)

            // Reads column 0 of every remaining row into a Set, so duplicates collapse: rows 4, 7,
            // 4 give {4, 7}. An exhausted statement gives an empty set, and the caller must still
            // close the statement.
            11 ->
                (@Suppress("UNUSED_EXPRESSION") { statement: SQLiteStatement ->
                            val result: Set<Int> = buildSet {
                                while (statement.step()) {
                                    // toInt keeps the low 32 bits, so a stored value above
                                    // Int.MAX_VALUE turns into a different, possibly negative,
                                    // number.
                                    add(statement.getLong(0).toInt())
                                }
                            }
                            result
                        })(p1 as SQLiteStatement)

            // Returns true only when the argument is null; no cast is applied, so a value of any
            // type is accepted.
            12 ->
                (@Suppress("UNUSED_EXPRESSION") { it: Any? ->
                            it == null
                        })(p1)

            // Takes an Exception, discards it and returns Unit; an argument that is not an
            // Exception still fails the cast first.
            13 ->
                (@Suppress("UNUSED_EXPRESSION") { _: Exception ->
                            Unit
                        })(p1 as Exception)

            // Logs the data of a successful callable result at debug level and returns Unit.
            14 ->
                (@Suppress("UNUSED_EXPRESSION") { result: HttpsCallableResult ->
                            Log.d("AppPreferences", "initializeUser success: ${result.data}")
                            Unit
                        })(p1 as HttpsCallableResult)

            // Ignores its String argument and logs a fixed warning, although the cast still
            // requires a String.
            15 ->
                (@Suppress("UNUSED_EXPRESSION") { _: String ->
                            Log.w("FirebaseAuthSession", "Silent Firebase Auth sync failed")
                            Unit
                        })(p1 as String)

            // Logs every error string first. For the two codes matched below it adds one extra
            // hint message, and any other value gets only the first log line.
            16 -> {
                val err = p1 as String
                Logger.logMessage("MainActivity", "AI error: $err")
                // The match is exact and case-sensitive, so "unauthenticated" in lower case gets
                // no hint.
                when (err) {
                    "UNAUTHENTICATED" ->
                        Logger.logMessage("MainActivity", "Cần đăng nhập Google/Firebase trong Cài đặt")
                    "RESOURCE_EXHAUSTED" ->
                        Logger.logMessage("MainActivity", "Hết lượt chat — gọi purchase intent để nạp thêm")
                }
                // The when is used as a statement, so this branch returns Unit whichever code
                // arrived.
                Unit
            }

            else ->
                (@Suppress("UNUSED_EXPRESSION") { input: String ->
                            TextNormalizer.normalizeForSearch(input)
                        })(p1 as String)

        }
}
