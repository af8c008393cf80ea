/*
 * Lets a four-argument CursorQueryFunction act as SQLiteDatabase's CursorFactory. It hands the
 * function the database, cursor driver, edit table and query, then casts whatever the function
 * returns to Cursor.
 */
package sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import androidx.sqlite.db.framework.FrameworkSQLiteDatabase;

public final class CursorFactoryAdapter implements SQLiteDatabase.CursorFactory {
    public final CursorQueryFunction delegate;

    public CursorFactoryAdapter(CursorQueryFunction crudFunction) {
        this.delegate = crudFunction;
    }

    @Override
    public final Cursor newCursor(SQLiteDatabase database, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
        String[] values = FrameworkSQLiteDatabase.b;
        // A non-Cursor result throws ClassCastException, while a null result passes through as
        // null.
        return (Cursor) this.delegate.invoke(database, driver, editTable, query);
    }
}
