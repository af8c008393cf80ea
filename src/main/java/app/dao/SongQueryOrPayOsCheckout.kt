/*
 * Packs two unrelated callbacks into one Function1 whose untyped fields are cast according to
 * variant. With variant 0 the fields hold a SQL string and a RoomRawQuery, and invoke returns the
 * SongEntity rows that query produces on the given connection. With any other variant the argument
 * is an HttpsCallableResult whose checkout URL is opened, and success or a formatted failure is
 * reported through callbacks held in the same fields. If a field holds the wrong type for the
 * chosen variant, the cast throws ClassCastException.
 */
package app.dao

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.room.RoomRawQuery
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.google.firebase.functions.HttpsCallableResult
import vn.ixlavel.myassistant.R
import vn.ixlavel.myassistant.data.local.dao.SongDao_Impl
import vn.ixlavel.myassistant.data.local.entity.SongEntity

class SongQueryOrPayOsCheckout(
  val sqlOrCallback: Any?,
  val rawQueryOrContext: Any?,
  val daoOrOnDone: Any?,
  val variant: Int,
) : Function1<Any?, Any?> {
  // Variant 0 runs a raw song query on a connection; any other variant handles a checkout response.
  public override fun invoke(p1: Any?): Any? = when (variant) {
    0 -> invoke(p1 as SQLiteConnection)
    else -> invoke(p1 as HttpsCallableResult)
  }

  private fun invoke(_connection: SQLiteConnection): List<SongEntity> {
    val _sql: String = sqlOrCallback as String
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      (rawQueryOrContext as RoomRawQuery).getBindingFunction().invoke(_stmt)
      val _result: MutableList<SongEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: SongEntity
        // Each row is turned into an entity by SongDao_Impl.songEntityFromStatement while the
        // statement is positioned on that row.
        _item = SongDao_Impl.songEntityFromStatement(_stmt)
        _result.add(_item)
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  private fun invoke(result: HttpsCallableResult) {
      val data = result.data
      // The URL is used only when data is a Map whose "checkoutUrl" entry is a String. Any other
      // shape yields null and goes to the failure branch, as does a blank string such as "  ".
      val checkoutUrl = (data as? Map<*, *>)?.get("checkoutUrl") as? String
      if (!checkoutUrl.isNullOrBlank()) {
          try {
              val intent = Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl)).apply {
                  // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the Context is not an
                  // Activity.
                  addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
              }
              (rawQueryOrContext as Context).startActivity(intent)
              (daoOrOnDone as () -> Unit).invoke()
          } catch (ex: Exception) {
              // A failure to start the viewer, such as no app handling the URL, is logged and
              // passed to the failure callback with the exception message, or with "Unknown" when
              // the exception has no message.
              Log.e("PayOSPaymentManager", "Cannot open checkout URL", ex)
              (sqlOrCallback as (String) -> Unit).invoke(
                  (rawQueryOrContext as Context).getString(
                      R.string.chat_topup_failed,
                      ex.message ?: "Unknown"
                  )
              )
          }
      } else {
          (sqlOrCallback as (String) -> Unit).invoke(
              (rawQueryOrContext as Context).getString(
                  R.string.chat_topup_failed,
                  "Phản hồi thiếu checkoutUrl"
              )
          )
      }
  }
}
