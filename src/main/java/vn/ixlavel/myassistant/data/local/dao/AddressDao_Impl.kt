package vn.ixlavel.myassistant.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.sqlite.SQLiteStatement

import vn.ixlavel.myassistant.data.local.entity.AddressEntity

class AddressDao_Impl(
    db: RoomDatabase,
) : AddressDao {
    val __db: RoomDatabase = db

    val __addressEntityInsertAdapter = AddressInsertAdapter()

    val __addressEntityDeleteAdapter = AddressDeleteAdapter()

    class AddressInsertAdapter : EntityInsertAdapter<AddressEntity>() {
        // An id of 0 is bound through nullif as NULL, so SQLite chooses the key. Any other id
        // replaces the row that has that id.
        public override fun createQuery(): String =
            "INSERT OR REPLACE INTO `addresses` (`id`,`name`,`address`,`coordinates`,`nameNormalized`) VALUES (nullif(?, 0),?,?,?,?)"

        // Bind indexes follow the column order in createQuery.
        public override fun bind(statement: SQLiteStatement, entity: AddressEntity) {
            statement.bindLong(index = 1, value = entity.id)
            statement.bindText(index = 2, value = entity.name)
            statement.bindText(index = 3, value = entity.address)
            statement.bindText(index = 4, value = entity.coordinates)
            statement.bindText(index = 5, value = entity.nameNormalized)
        }
    }

    /**
     * Matches by id only; the other fields of the entity are ignored.
     */
    class AddressDeleteAdapter : EntityDeleteOrUpdateAdapter<AddressEntity>() {
        override fun createQuery(): String =
            "DELETE FROM `addresses` WHERE `id` = ?"

        override fun bind(statement: SQLiteStatement, entity: AddressEntity) {
            statement.bindLong(index = 1, value = entity.id)
        }
    }
}
