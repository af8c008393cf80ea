/*
 * Records a measured loudness gain for one song by writing gainDb and setting loudnessScanned to 1
 * on the row whose path matches. When no row matches, nothing changes.
 */
package app.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

class UpdateGainDb(val path: String, val gainDb: Float) : Function1<SQLiteConnection, Unit> {
  public override fun invoke(_connection: SQLiteConnection) {
    val _sql: String = "UPDATE songs SET gainDb = ?, loudnessScanned = 1 WHERE path = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindDouble(_argIndex, gainDb.toDouble())
      _argIndex = 2
      _stmt.bindText(_argIndex, path)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
}
