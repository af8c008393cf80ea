/*
 * Implements AddressDao on Room by handing each operation, together with an action object, to
 * performSuspending. Most reads share DaoQueryAction or SongAddressQuery and differ only in the
 * number passed in. Those numbers choose the statement, so they must not be swapped between
 * methods.
 */
package vn.ixlavel.myassistant.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import app.dao.AddressDeleteAction
import app.dao.AddressUpsertAction
import app.dao.DaoQueryAction
import app.dao.MixedCallback
import app.dao.SongAddressQuery
import vn.ixlavel.myassistant.data.local.entity.AddressEntity

/**
 * Silences the warnings from casting performSuspending's result to List<AddressEntity>. At runtime
 * only the List type is checked, not its elements.
 */
@Suppress("UNCHECKED_CAST")
class AddressDao_Impl(
    db: RoomDatabase,
) : AddressDao {
    val __db: RoomDatabase = db

    val __insertAdapterOfAddressEntity = AddressInsertAdapter()

    val __addressEntityDeleteAdapter = AddressDeleteAdapter()

    class AddressInsertAdapter : EntityInsertAdapter<AddressEntity>() {
        // nullif turns an id of 0 into NULL, so an unsaved entity is written without a key of its
        // own. Under OR REPLACE, a row that clashes on a unique key is replaced instead of
        // failing.
        public override fun createQuery(): String =
            "INSERT OR REPLACE INTO `addresses` (`id`,`name`,`address`,`coordinates`,`nameNormalized`) VALUES (nullif(?, 0),?,?,?,?)"

        public override fun bind(statement: SQLiteStatement, entity: AddressEntity) {
            // Bind indexes are 1-based and follow the column list in createQuery.
            statement.bindLong(index = 1, value = entity.id)
            statement.bindText(index = 2, value = entity.name)
            statement.bindText(index = 3, value = entity.address)
            statement.bindText(index = 4, value = entity.coordinates)
            statement.bindText(index = 5, value = entity.nameNormalized)
        }
    }

    class AddressDeleteAdapter : EntityDeleteOrUpdateAdapter<AddressEntity>() {
        override fun createQuery(): String =
            "DELETE FROM `addresses` WHERE `id` = ?"

        override fun bind(statement: SQLiteStatement, entity: AddressEntity) {
            statement.bindLong(index = 1, value = entity.id)
        }
    }

    // Each query runs through Room on a pooled connection: reads without a transaction, writes
    // inside one.
    override suspend fun getAll(): List<AddressEntity> =
        performSuspending(__db, true, false, DaoQueryAction(4)) as List<AddressEntity>

    override suspend fun getNamed(): List<AddressEntity> =
        performSuspending(__db, true, false, DaoQueryAction(3)) as List<AddressEntity>

    override suspend fun getUnnamed(): List<AddressEntity> =
        performSuspending(__db, true, false, DaoQueryAction(2)) as List<AddressEntity>

    /**
     * The Int cast is checked, so a result of any other type throws ClassCastException here.
     */
    override suspend fun getCount(): Int =
        performSuspending(__db, true, false, DaoQueryAction(0)) as Int

    /**
     * This class passes SongAddressQuery kinds 0, 1 and 2, while SongDao_Impl passes 3 to 14.
     */
    override suspend fun findByNameIgnoreCase(name: String): AddressEntity? =
        performSuspending(__db, true, false, SongAddressQuery(name, 0)) as AddressEntity?

    override suspend fun addressExists(address: String): Boolean =
        performSuspending(__db, true, false, SongAddressQuery(address, 1)) as Boolean

    override suspend fun nameExists(name: String): Boolean =
        performSuspending(__db, true, false, SongAddressQuery(name, 2)) as Boolean

    /**
     * Uses the same action as update, with 1 instead of 0. Only insert reads the result, as a
     * Long.
     */
    override suspend fun insert(entity: AddressEntity): Long =
        performSuspending(__db, false, true, AddressUpsertAction(this, entity, 1)) as Long

    /**
     * The whole list goes through one transaction, so it is written as a unit.
     */
    override suspend fun insertAll(entities: List<AddressEntity>) {
        performSuspending(__db, false, true, MixedCallback(0, this, entities))
    }

    override suspend fun update(entity: AddressEntity) {
        performSuspending(__db, false, true, AddressUpsertAction(this, entity, 0))
    }

    override suspend fun deleteById(id: Long) {
        performSuspending(__db, false, true, AddressDeleteAction(id))
    }

    override suspend fun deleteAll() {
        performSuspending(__db, false, true, DaoQueryAction(1))
    }
}
