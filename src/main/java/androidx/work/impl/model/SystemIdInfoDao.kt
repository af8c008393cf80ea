/*
 * Looks up one SystemIdInfo row by work spec id and generation. The default method casts the DAO
 * to its generated SystemIdInfoDao_Impl and runs a two-placeholder query on that implementation's
 * database. It maps the first cursor row into a SystemIdInfo and releases the cursor and the query
 * in a finally block. Any other implementation makes the cast throw.
 */
package androidx.work.impl.model

import android.database.Cursor
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.CursorUtil
import androidx.room.util.DBUtil

interface SystemIdInfoDao {

    /** Looks up the [SystemIdInfo] row for the given work spec id and generation. */
    fun a(id: WorkGenerationalId): SystemIdInfo? {
        val impl = this as SystemIdInfoDao_Impl
        val query = RoomSQLiteQuery.Companion.a(
            2,
            "SELECT * FROM SystemIdInfo WHERE work_spec_id=? AND generation=?"
        )
        // The arguments at positions 1 and 2 line up with the placeholders in order: work_spec_id
        // first, then generation.
        query.x(1, id.a_3)
        query.i(2, id.b.toLong())
        val db: RoomDatabase = impl.a
        db.b()
        val cursor: Cursor = DBUtil.e(db, query)
        val info: SystemIdInfo? = try {
            val workSpecIdIndex = CursorUtil.a("work_spec_id", cursor)
            val generationIndex = CursorUtil.a("generation", cursor)
            val systemIdIndex = CursorUtil.a("system_id", cursor)
            // Only the first row is read, so extra rows are ignored, and an empty result returns
            // null.
            if (cursor.moveToFirst()) {
                SystemIdInfo(
                    cursor.getString(workSpecIdIndex),
                    cursor.getInt(generationIndex),
                    cursor.getInt(systemIdIndex)
                )
            } else {
                null
            }
        } finally {
            // Running in finally closes the cursor and releases the query even when reading a
            // column throws.
            cursor.close()
            query.e0()
        }
        return info
    }
}
