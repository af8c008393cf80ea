/*
 * Marks one song as played by setting lastPlayedAt to playedAt and adding 1 to playCount on the
 * row whose path matches. The increment is computed inside SQLite, so it needs no prior read, and
 * an unknown path updates nothing.
 */
package app.dao

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

class UpdatePlaybackStats(val path: String, val playedAt: Long) : Function1<SQLiteConnection,
    Unit> {
  public override fun invoke(_connection: SQLiteConnection) {
    val _sql: String =
        """
                |
                |        UPDATE songs SET
                |            lastPlayedAt = ?,
                |            playCount = playCount + 1
                |        WHERE path = ?
                |        
                """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, playedAt)
      _argIndex = 2
      _stmt.bindText(_argIndex, path)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
}
