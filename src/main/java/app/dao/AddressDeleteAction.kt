/*
 * Deletes the addresses row whose id equals the constructor value, using the SQLiteConnection
 * passed as the argument, and returns Unit.
 */
package app.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

class AddressDeleteAction(
    @JvmField
    val id: Long,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
		val _connection = p1 as SQLiteConnection
        val _sql: String = "DELETE FROM addresses WHERE id = ?"
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            var _argIndex: Int = 1
            _stmt.bindLong(_argIndex, id)
            _stmt.step()
        } finally {
            // Closing in finally releases the statement even when binding or stepping throws.
            _stmt.close()
        }
        return Unit
    }
}
