/*
 * A one-argument callback whose kind chooses among unrelated jobs on the target: starting a list
 * item drag, running a Callable, handing a database or configuration to Room objects, binding
 * query arguments to a statement, or formatting a collection element.
 */
package app.callback

import android.util.Log
import android.view.VelocityTracker
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.room.DatabaseConfiguration
import androidx.room.RoomConnectionManager
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.db.SupportSQLiteDatabase
import java.util.concurrent.Callable
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

class SwitchFunction : Function1<Any?, Any?> {
    val kind: Int
    val target: Any?

    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    override fun invoke(p1: Any?): Any? {
        // For the fallback kind, an argument that is the target itself prints as a placeholder, so
        // a collection never formats itself into its own text.
        val self = target
        return when (kind) {
            0 -> {
                val vh = p1 as RecyclerView.ViewHolder
                val th =
                    (self as Ref.ObjectRef<*>).element
                        ?: throw UninitializedPropertyAccessException("lateinit property touchHelper has not been initialized")
                val helper = th as ItemTouchHelper
                val recyclerView = helper.r
                // Movement flags of the source order callback: drag up and down.
                if ((ItemTouchHelper.Callback.b(196611, recyclerView.layoutDirection) and 0xff0000) == 0) {
                    Log.e("ItemTouchHelper", "Start drag has been called but dragging is not enabled")
                } else if (vh.itemView.parent !== helper.r) {
                    Log.e(
                        "ItemTouchHelper",
                        "Start drag has been called with a view holder which is not a child of the RecyclerView which is controlled by this ItemTouchHelper.",
                    )
                } else {
                    // Any previous tracker is recycled to the pool before a fresh one is obtained,
                    // so only one is held at a time.
                    helper.t?.recycle()
                    helper.t = VelocityTracker.obtain()
                    helper.i = 0.0f
                    helper.h = 0.0f
                    helper.q(vh, 2)
                }
                Unit
            }

            1 -> {
                // The connection is only cast; the callable runs without it.
                p1 as SQLiteConnection
                (self as Callable<*>).call()
            }

            2 -> {
                val db = p1 as SupportSQLiteDatabase
                (self as RoomConnectionManager).g = db
                Unit
            }

            3 -> {
                val config = p1 as DatabaseConfiguration
                (self as RoomDatabase).g(config)
            }

            4 -> {
                val statement = p1 as SQLiteStatement
                val query = self as RoomSQLiteQuery
                val count = query.j
                // Binds each argument by its recorded type.
                for (index in 1..count) {
                    when (query.i[index]) {
                        1 -> statement.f(index)
                        2 -> statement.i(index, query.c[index])
                        3 -> statement.g(index, query.d[index])
                        // A missing value in query.e or query.f makes requireNotNull throw
                        // IllegalArgumentException.
                        4 -> statement.X(index, requireNotNull(query.e[index]))
                        5 -> statement.j(index, requireNotNull(query.f[index]))
                    }
                }
                Unit
            }

            else -> java.lang.String.valueOf(if (p1 === self) "(this Collection)" else p1)
        }
    }
}
