/*
 * Implements AppDatabase on Room's runtime: each DAO getter hands out one lazily built instance,
 * and the open delegate creates, drops and checks the songs, scan_metadata and addresses tables.
 * On open Room compares the delegate's version and identity hash with the file, then runs
 * createAllTables for a new file or the migrations registered in DatabaseProvider for an older
 * one, after which onValidateSchema checks the live tables against the descriptors built here.
 * Table, column and index names in the SQL strings, the TableInfo descriptors, the invalidation
 * tracker list and clearAllTables must stay in step, or validation fails or a table goes
 * unobserved.
 */
package vn.ixlavel.myassistant.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.RoomOpenDelegateMarker
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Column
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.TableInfo.ForeignKey
import androidx.room.util.TableInfo.Index
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass
import vn.ixlavel.myassistant.data.local.dao.AddressDao
import vn.ixlavel.myassistant.data.local.dao.AddressDao_Impl
import vn.ixlavel.myassistant.data.local.dao.ScanMetadataDao
import vn.ixlavel.myassistant.data.local.dao.ScanMetadataDao_Impl
import vn.ixlavel.myassistant.data.local.dao.SongDao
import vn.ixlavel.myassistant.data.local.dao.SongDao_Impl

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's lazy is synchronized by default, so each DAO is built once per database object on its
   * first getter call, is handed this database, and is shared by every later caller.
   */
  private val _songDao: Lazy<SongDao> = lazy {
    SongDao_Impl(this)
  }


  private val _scanMetadataDao: Lazy<ScanMetadataDao> = lazy {
    ScanMetadataDao_Impl(this)
  }


  private val _addressDao: Lazy<AddressDao> = lazy {
    AddressDao_Impl(this)
  }


  /**
   * Room calls this while setting up the database; the returned delegate carries the schema
   * version and the callbacks Room uses to create, migrate and check the file.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegateMarker {
    // The first argument, 6, must equal the version in @Database on AppDatabase, and the hash
    // strings identify the schema described below; if the hash stored in an existing file's
    // room_master_table matches neither, Room refuses to open it, so a change to any table, column
    // or index needs a new version and a migration, not an edit here alone.
    val _openDelegate: RoomOpenDelegate = object : 
        RoomOpenDelegate(6, "e8745ca20e96bb926abee293c0bed7e2",
        "0d1bcdc7934b7085e3920adbe9b835a3") {
      // Runs when Room creates a new file; IF NOT EXISTS makes a repeated run harmless, and the
      // column types and NOT NULL flags written here are exactly what onValidateSchema later
      // expects, so both places change together.
      public override fun createAllTables(connection: SQLiteConnection): Unit {
        // songs is keyed by the text column path, so the table holds one row per path; all
        // nineteen columns are NOT NULL, so every insert must supply a value for each, including
        // every *Normalized column and searchTokens.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `songs` (`path` TEXT NOT NULL, `title` TEXT NOT NULL, `artist` TEXT NOT NULL, `album` TEXT NOT NULL, `duration` INTEGER NOT NULL, `currentPlayPosition` INTEGER NOT NULL, `titleNormalized` TEXT NOT NULL, `titleCleanNormalized` TEXT NOT NULL, `titleSegmentsNormalized` TEXT NOT NULL, `artistNormalized` TEXT NOT NULL, `albumNormalized` TEXT NOT NULL, `searchTokens` TEXT NOT NULL, `fileNameNormalized` TEXT NOT NULL, `folderNameNormalized` TEXT NOT NULL, `lastModified` INTEGER NOT NULL, `lastPlayedAt` INTEGER NOT NULL, `playCount` INTEGER NOT NULL, `gainDb` REAL NOT NULL, `loudnessScanned` INTEGER NOT NULL, PRIMARY KEY(`path`))")
        // Eleven single-column, non-unique indexes follow on songs; each name must match an Index
        // built in onValidateSchema, and an index added by a migration under any other name fails
        // validation.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_songs_album` ON `songs` (`album`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_songs_artist` ON `songs` (`artist`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_songs_titleNormalized` ON `songs` (`titleNormalized`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_songs_artistNormalized` ON `songs` (`artistNormalized`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_songs_albumNormalized` ON `songs` (`albumNormalized`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_songs_titleCleanNormalized` ON `songs` (`titleCleanNormalized`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_songs_titleSegmentsNormalized` ON `songs` (`titleSegmentsNormalized`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_songs_searchTokens` ON `songs` (`searchTokens`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_songs_fileNameNormalized` ON `songs` (`fileNameNormalized`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_songs_folderNameNormalized` ON `songs` (`folderNameNormalized`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_songs_lastPlayedAt` ON `songs` (`lastPlayedAt`)")
        // scan_metadata has an integer key that is not declared AUTOINCREMENT, and no indexes.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `scan_metadata` (`id` INTEGER NOT NULL, `lastScanTime` INTEGER NOT NULL, `songCount` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // AUTOINCREMENT makes SQLite never reuse the id of a deleted address row; name, address
        // and nameNormalized each get a non-unique index, so duplicate names are allowed.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `addresses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `address` TEXT NOT NULL, `coordinates` TEXT NOT NULL, `nameNormalized` TEXT NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_addresses_name` ON `addresses` (`name`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_addresses_nameNormalized` ON `addresses` (`nameNormalized`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_addresses_address` ON `addresses` (`address`)")
        // room_master_table holds the identity hash that Room compares with the delegate's hash on
        // each open; INSERT OR REPLACE keeps a single row under the fixed id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e8745ca20e96bb926abee293c0bed7e2')")
      }

      // Drops only the three entity tables, not room_master_table and not the FTS table created
      // through SongFtsSchema in DatabaseProvider's callback.
      public override fun dropAllTables(connection: SQLiteConnection): Unit {
        connection.execSQL("DROP TABLE IF EXISTS `songs`")
        connection.execSQL("DROP TABLE IF EXISTS `scan_metadata`")
        connection.execSQL("DROP TABLE IF EXISTS `addresses`")
      }

      // Nothing runs here after table creation; the FTS table is created in DatabaseProvider's own
      // Callback.onCreate instead.
      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      // Starts the invalidation tracker on the opened connection; without it, observable queries
      // on these tables would not be told about writes.
      public override fun onOpen(connection: SQLiteConnection): Unit {
        internalInitInvalidationTracker(connection)
      }

      // Removes Room's FTS content-sync triggers before migrations run; this schema declares no
      // FTS entity and onPostMigrate below recreates none.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        dropFtsSyncTriggers(connection)
      }

      // Left empty, so triggers needed after a migration come from DatabaseProvider's onOpen,
      // which calls SongFtsSchema.createTriggers once the FTS table exists.
      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      // Builds the expected shape of each table, reads the real one with TableInfo.read and
      // returns at the first mismatch, checking songs, then scan_metadata, then addresses; a false
      // result makes Room abort the open and report the Expected and Found text.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsSongs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Each Column gives name, declared type, NOT NULL flag and primary-key position, 1 for the
        // key column and 0 for the rest. For example, a migration that adds gainDb as REAL without
        // NOT NULL reads back with notNull false, so the songs check fails.
        _columnsSongs.put("path", Column(
            name = "path",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSongs.put("title", Column(
            name = "title",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSongs.put("artist", Column(
            name = "artist",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSongs.put("album", Column(
            name = "album",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSongs.put("duration", Column(
            name = "duration",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSongs.put("currentPlayPosition", Column(
            name = "currentPlayPosition",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSongs.put("titleNormalized", Column(
            name = "titleNormalized",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSongs.put("titleCleanNormalized", Column(
            name = "titleCleanNormalized",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSongs.put("titleSegmentsNormalized", Column(
            name = "titleSegmentsNormalized",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSongs.put("artistNormalized", Column(
            name = "artistNormalized",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSongs.put("albumNormalized", Column(
            name = "albumNormalized",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSongs.put("searchTokens", Column(
            name = "searchTokens",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSongs.put("fileNameNormalized", Column(
            name = "fileNameNormalized",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSongs.put("folderNameNormalized", Column(
            name = "folderNameNormalized",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSongs.put("lastModified", Column(
            name = "lastModified",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSongs.put("lastPlayedAt", Column(
            name = "lastPlayedAt",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSongs.put("playCount", Column(
            name = "playCount",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        // gainDb is the only REAL column in songs; its type must read back with REAL affinity for
        // the check to pass.
        _columnsSongs.put("gainDb", Column(
            name = "gainDb",
            type = "REAL",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsSongs.put("loudnessScanned", Column(
            name = "loudnessScanned",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        // songs declares no foreign keys, so the live table must have none either.
        val _foreignKeysSongs: MutableSet<ForeignKey> = mutableSetOf()
        val _indicesSongs: MutableSet<Index> = mutableSetOf()
        // Indexes are compared by name, uniqueness, columns and sort order; all eleven here are
        // single-column, non-unique and ascending.
        _indicesSongs.add(Index(
            name = "index_songs_album",
            unique = false,
            columns = listOf("album"),
            orders = listOf("ASC")
        ))
        _indicesSongs.add(Index(
            name = "index_songs_artist",
            unique = false,
            columns = listOf("artist"),
            orders = listOf("ASC")
        ))
        _indicesSongs.add(Index(
            name = "index_songs_titleNormalized",
            unique = false,
            columns = listOf("titleNormalized"),
            orders = listOf("ASC")
        ))
        _indicesSongs.add(Index(
            name = "index_songs_artistNormalized",
            unique = false,
            columns = listOf("artistNormalized"),
            orders = listOf("ASC")
        ))
        _indicesSongs.add(Index(
            name = "index_songs_albumNormalized",
            unique = false,
            columns = listOf("albumNormalized"),
            orders = listOf("ASC")
        ))
        _indicesSongs.add(Index(
            name = "index_songs_titleCleanNormalized",
            unique = false,
            columns = listOf("titleCleanNormalized"),
            orders = listOf("ASC")
        ))
        _indicesSongs.add(Index(
            name = "index_songs_titleSegmentsNormalized",
            unique = false,
            columns = listOf("titleSegmentsNormalized"),
            orders = listOf("ASC")
        ))
        _indicesSongs.add(Index(
            name = "index_songs_searchTokens",
            unique = false,
            columns = listOf("searchTokens"),
            orders = listOf("ASC")
        ))
        _indicesSongs.add(Index(
            name = "index_songs_fileNameNormalized",
            unique = false,
            columns = listOf("fileNameNormalized"),
            orders = listOf("ASC")
        ))
        _indicesSongs.add(Index(
            name = "index_songs_folderNameNormalized",
            unique = false,
            columns = listOf("folderNameNormalized"),
            orders = listOf("ASC")
        ))
        _indicesSongs.add(Index(
            name = "index_songs_lastPlayedAt",
            unique = false,
            columns = listOf("lastPlayedAt"),
            orders = listOf("ASC")
        ))
        val _infoSongs: TableInfo = TableInfo("songs", _columnsSongs, _foreignKeysSongs,
            _indicesSongs)
        // read queries the connection for the table's columns, foreign keys and indexes as they
        // exist now, after any migration.
        val _existingSongs: TableInfo = read(connection, "songs")
        // The failure message names the table and entity class and prints both descriptions, which
        // is what a maintainer sees when a migration leaves songs in a different shape.
        if (!_infoSongs.equals(_existingSongs)) {
          return ValidationResult(false,
              """
              |songs(vn.ixlavel.myassistant.data.local.entity.SongEntity).
              | Expected:
              |${_infoSongs}
              | Found:
              |${_existingSongs}
              """.trimMargin())
        }
        // scan_metadata is checked the same way: three INTEGER NOT NULL columns with id as key,
        // and empty foreign-key and index sets, so an index added to it by a migration fails
        // validation.
        val _columnsScanMetadata: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsScanMetadata.put("id", Column(
            name = "id",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsScanMetadata.put("lastScanTime", Column(
            name = "lastScanTime",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsScanMetadata.put("songCount", Column(
            name = "songCount",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        val _foreignKeysScanMetadata: MutableSet<ForeignKey> = mutableSetOf()
        val _indicesScanMetadata: MutableSet<Index> = mutableSetOf()
        val _infoScanMetadata: TableInfo = TableInfo("scan_metadata", _columnsScanMetadata,
            _foreignKeysScanMetadata, _indicesScanMetadata)
        val _existingScanMetadata: TableInfo = read(connection, "scan_metadata")
        if (!_infoScanMetadata.equals(_existingScanMetadata)) {
          return ValidationResult(false,
              """
              |scan_metadata(vn.ixlavel.myassistant.data.local.entity.ScanMetadataEntity).
              | Expected:
              |${_infoScanMetadata}
              | Found:
              |${_existingScanMetadata}
              """.trimMargin())
        }
        // addresses expects five NOT NULL columns, with id at key position 1.
        val _columnsAddresses: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAddresses.put("id", Column(
            name = "id",
            type = "INTEGER",
            notNull = true,
            primaryKeyPosition = 1,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsAddresses.put("name", Column(
            name = "name",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsAddresses.put("address", Column(
            name = "address",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsAddresses.put("coordinates", Column(
            name = "coordinates",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        _columnsAddresses.put("nameNormalized", Column(
            name = "nameNormalized",
            type = "TEXT",
            notNull = true,
            primaryKeyPosition = 0,
            defaultValue = null,
            createdFrom = TableInfo.CREATED_FROM_ENTITY
        ))
        // Three non-unique ascending indexes, on name, nameNormalized and address, matching the
        // CREATE INDEX statements in createAllTables.
        val _foreignKeysAddresses: MutableSet<ForeignKey> = mutableSetOf()
        val _indicesAddresses: MutableSet<Index> = mutableSetOf()
        _indicesAddresses.add(Index(
            name = "index_addresses_name",
            unique = false,
            columns = listOf("name"),
            orders = listOf("ASC")
        ))
        _indicesAddresses.add(Index(
            name = "index_addresses_nameNormalized",
            unique = false,
            columns = listOf("nameNormalized"),
            orders = listOf("ASC")
        ))
        _indicesAddresses.add(Index(
            name = "index_addresses_address",
            unique = false,
            columns = listOf("address"),
            orders = listOf("ASC")
        ))
        val _infoAddresses: TableInfo = TableInfo("addresses", _columnsAddresses,
            _foreignKeysAddresses, _indicesAddresses)
        val _existingAddresses: TableInfo = read(connection, "addresses")
        if (!_infoAddresses.equals(_existingAddresses)) {
          return ValidationResult(false,
              """
              |addresses(vn.ixlavel.myassistant.data.local.entity.AddressEntity).
              | Expected:
              |${_infoAddresses}
              | Found:
              |${_existingAddresses}
              """.trimMargin())
        }
        // Reached only when all three tables match.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Lists the tables whose writes are reported to observers, with no shadow tables or views; only
   * songs, scan_metadata and addresses are tracked, so writes to the FTS table from SongFtsSchema
   * do not by themselves notify observers.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "songs", "scan_metadata", "addresses")
  }

  /**
   * Deletes the rows of the three tables; false tells Room there are no foreign keys to suspend,
   * matching the empty foreign-key sets above.
   */
  public override fun clearAllTables() {
    super.performClear(false, "songs", "scan_metadata", "addresses")
  }

  /**
   * Each DAO maps to an empty list, so no provided type converter instances need to be added to
   * the builder.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SongDao::class, emptyList())
    _typeConvertersMap.put(ScanMetadataDao::class, emptyList())
    _typeConvertersMap.put(AddressDao::class, emptyList())
    return _typeConvertersMap
  }

  /**
   * There are no auto-migrations, so every schema step comes from the migrations passed to
   * addMigrations in DatabaseProvider.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the lazily built DAO, so repeated calls give the same object.
   */
  public override fun getSongDao(): SongDao = _songDao.value

  public override fun getScanMetadataDao(): ScanMetadataDao = _scanMetadataDao.value

  public override fun getAddressDao(): AddressDao = _addressDao.value
}
