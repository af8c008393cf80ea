/*
 * Writes scan metadata through Room with a single insert that always targets id 1.
 */
package vn.ixlavel.myassistant.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.dao.MixedCallback
import vn.ixlavel.myassistant.data.local.entity.ScanMetadataEntity

class ScanMetadataDao_Impl(
    db: RoomDatabase,
) : ScanMetadataDao {
    val __db: RoomDatabase = db

    val __insertAdapterOfScanMetadataEntity = ScanMetadataInsertAdapter()

    class ScanMetadataInsertAdapter : EntityInsertAdapter<ScanMetadataEntity>() {
        public override fun createQuery(): String =
            "INSERT OR REPLACE INTO `scan_metadata` (`id`,`lastScanTime`,`songCount`) VALUES (?,?,?)"

        public override fun bind(statement: SQLiteStatement, entity: ScanMetadataEntity) {
            // The entity's own id is not read; 1 is bound instead. Every insert therefore targets
            // id 1, and OR REPLACE overwrites the row on a key conflict.
            statement.bindLong(index = 1, value = 1L)
            statement.bindLong(index = 2, value = entity.lastScanTime)
            statement.bindLong(index = 3, value = entity.songCount.toLong())
        }
    }

    override suspend fun insert(entity: ScanMetadataEntity) {
        // Runs in a write transaction via MixedCallback, the class that AddressDao_Impl.insertAll
        // uses with 0 instead of 1.
        performSuspending(__db, false, true, MixedCallback(1, this, entity))
    }
}
