/*
 * Declares the Room database over the song, scan-metadata and address entities at schema version
 * 6, with one DAO accessor each; AppDatabase_Impl supplies the bodies and DatabaseProvider builds
 * the single shared instance.
 */
package vn.ixlavel.myassistant.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import vn.ixlavel.myassistant.data.local.dao.AddressDao
import vn.ixlavel.myassistant.data.local.dao.ScanMetadataDao
import vn.ixlavel.myassistant.data.local.dao.SongDao
import vn.ixlavel.myassistant.data.local.entity.AddressEntity
import vn.ixlavel.myassistant.data.local.entity.ScanMetadataEntity
import vn.ixlavel.myassistant.data.local.entity.SongEntity

/**
 * Raising version requires the same number in AppDatabase_Impl's open delegate and a matching
 * migration passed to addMigrations in DatabaseProvider.
 */
@Database(
    entities = [SongEntity::class, ScanMetadataEntity::class, AddressEntity::class],
    version = 6,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun getSongDao(): SongDao
    abstract fun getScanMetadataDao(): ScanMetadataDao
    abstract fun getAddressDao(): AddressDao
}
