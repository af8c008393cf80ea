package androidx.sqlite.db.framework

import android.database.sqlite.SQLiteOpenHelper
import java.io.File

class OpenHelperInitializer(
    val a: FrameworkSQLiteOpenHelper,
) : Function0<SQLiteOpenHelper> {
    // Inside with(a): a = context, b = database name, c = callback, d = use no-backup directory,
    // e = allow data loss, i = write-ahead logging enabled.
    override fun invoke(): SQLiteOpenHelper = with(a) {
        val name = b
        // A null name opens an in-memory database, so the no-backup path is built only for a named
        // database when d is set.
        val helper = if (name == null || !d) {
            FrameworkSQLiteOpenHelper.OpenHelper(a, name, FrameworkSQLiteOpenHelper.DBRefHolder(), c, e)
        } else {
            val noBackupFile = File(a.noBackupFilesDir, name).absolutePath
            FrameworkSQLiteOpenHelper.OpenHelper(a, noBackupFile, FrameworkSQLiteOpenHelper.DBRefHolder(), c, e)
        }
        helper.setWriteAheadLoggingEnabled(i)
        helper
    }
}
