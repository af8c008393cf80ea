/*
 * Hands out one shared AppDatabase, built from the application context with migrations from
 * version 1 up to 6 and a callback that sets up the songs FTS table and its triggers outside
 * Room's schema. Any thread may call getDatabase; the first call builds the database and later
 * calls reuse it.
 */
package vn.ixlavel.myassistant.data.local

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import vn.ixlavel.myassistant.data.local.migration.MIGRATION_1_2
import vn.ixlavel.myassistant.data.local.migration.MIGRATION_2_3
import vn.ixlavel.myassistant.data.local.migration.MIGRATION_3_4
import vn.ixlavel.myassistant.data.local.migration.MIGRATION_4_5
import vn.ixlavel.myassistant.data.local.migration.MIGRATION_5_6

object DatabaseProvider {
    @Volatile
    private var INSTANCE: AppDatabase? = null

    fun getDatabase(context: Context): AppDatabase {
        // Double-checked locking: the volatile read skips the lock once built, and the re-check
        // inside synchronized stops two racing first callers from each building a database.
        return INSTANCE ?: synchronized(this) {
            INSTANCE?.let { return it }
            val instance = Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "my_car_assistant.db"
            )
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)
                .addCallback(object : RoomDatabase.Callback() {
                    // Room invokes this after creating the three entity tables in a new file.
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        // Chỉ chạy khi tạo DB mới.
                        SongFtsSchema.createFtsTable(db)
                    }

                    // Runs on every open, including right after onCreate, so a fresh database also
                    // goes on to createTriggers().
                    override fun onOpen(db: SupportSQLiteDatabase) {
                        // Bảng FTS chưa có thì tạo mới, ngược lại gọi createTriggers().
                        val ftsReady = SongFtsSchema.tableExists(db)
                        // A file upgraded from an older version gets its FTS table here and
                        // returns before createTriggers on this open.
                        if (!ftsReady) {
                            SongFtsSchema.createFtsTable(db)
                            return
                        }
                        SongFtsSchema.createTriggers(db)
                    }
                })
                .build()
            INSTANCE = instance
            instance
        }
    }
}
