/*
 * Writes one AddressEntity through the SQLiteConnection given as the argument, and kind chooses
 * the statement: 0 updates the row matched by the entity's id, and any other value inserts or
 * replaces it. The update path returns Unit and the insert path returns a Long row id or -1, so
 * callers must cast the result to match the kind they built.
 */
package app.dao

import androidx.room.util.getTotalChangedRows
import androidx.sqlite.SQLiteConnection
import vn.ixlavel.myassistant.data.local.dao.AddressDao_Impl
import vn.ixlavel.myassistant.data.local.entity.AddressEntity

class AddressUpsertAction(
    @JvmField
    val dao: AddressDao_Impl,
    @JvmField
    val entity: AddressEntity,
    @JvmField
    val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? =
        when (kind) {
            0 ->
                run {
					val _connection = p1 as SQLiteConnection
                    // OR ABORT makes a constraint conflict abort this statement with an error; an
                    // id that matches no row changes nothing and the branch still returns Unit.
                    _connection.prepare("UPDATE OR ABORT `addresses` SET `id` = ?,`name` = ?,`address` = ?,`coordinates` = ?,`nameNormalized` = ? WHERE `id` = ?").use { _stmt ->
                        // the id is bound twice: as the new value and as the WHERE key
                        val _id = entity.id
                        _stmt.bindLong(1, _id)
                        _stmt.bindText(2, entity.name)
                        _stmt.bindText(3, entity.address)
                        _stmt.bindText(4, entity.coordinates)
                        _stmt.bindText(5, entity.nameNormalized)
                        _stmt.bindLong(6, _id)
                        _stmt.step()
                    }
                    getTotalChangedRows(_connection)
                    Unit
                }

            else ->
                run {
					val _connection = p1 as SQLiteConnection
                    val _adapter = dao.__insertAdapterOfAddressEntity
                    // nullif binds an entity id of 0 as NULL and stores any other id as given;
                    // REPLACE overwrites a row that conflicts on a unique or primary key instead
                    // of failing.
                    _connection.prepare("INSERT OR REPLACE INTO `addresses` (`id`,`name`,`address`,`coordinates`,`nameNormalized`) VALUES (nullif(?, 0),?,?,?,?)").use { _stmt ->
                        _adapter.bind(_stmt, entity)
                        _stmt.step()
                    }
                    // row id of the inserted row, or -1 when nothing was changed
                    if (getTotalChangedRows(_connection) == 0) {
                        -1L
                    } else {
                        _connection.prepare("SELECT last_insert_rowid()").use { _stmt ->
                            _stmt.step()
                            _stmt.getLong(0)
                        }
                    }
                }

        }
}
