/*
 * Holds the Room schema migrations from version 1 through 6. Each one alters the existing database
 * in place so stored songs survive an upgrade. Room chains them in version order, so each step
 * assumes the schema left by the previous one. The table and index definitions here must match the
 * entity classes, or Room's schema check fails after migrating.
 */
package vn.ixlavel.myassistant.data.local.migration

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import vn.ixlavel.myassistant.data.local.SongFtsSchema

/**
 * SQLite needs a DEFAULT when adding a NOT NULL column, so existing songs get '' or 0. The index
 * names follow Room's index_table_column pattern to match the SongEntity indices.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Song entity new columns
        db.execSQL("ALTER TABLE songs ADD COLUMN titleCleanNormalized TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE songs ADD COLUMN titleSegmentsNormalized TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE songs ADD COLUMN searchTokens TEXT NOT NULL DEFAULT ''")
        db.execSQL("ALTER TABLE songs ADD COLUMN lastPlayedAt INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE songs ADD COLUMN playCount INTEGER NOT NULL DEFAULT 0")

        // Indices for song entity columns
        db.execSQL("CREATE INDEX IF NOT EXISTS index_songs_titleCleanNormalized ON songs(titleCleanNormalized)")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_songs_titleSegmentsNormalized ON songs(titleSegmentsNormalized)")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_songs_searchTokens ON songs(searchTokens)")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_songs_lastPlayedAt ON songs(lastPlayedAt)")
    }
}

/**
 * Builds the addresses table with the same columns and indices as AddressEntity. IF NOT EXISTS
 * keeps a repeated run harmless.
 */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS addresses (
                id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                name TEXT NOT NULL,
                address TEXT NOT NULL,
                coordinates TEXT NOT NULL,
                nameNormalized TEXT NOT NULL
            )
        """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS index_addresses_name ON addresses(name)")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_addresses_nameNormalized ON addresses(nameNormalized)")
        db.execSQL("CREATE INDEX IF NOT EXISTS index_addresses_address ON addresses(address)")
    }
}

/**
 * Migration 3 → 4: Create the FTS table for song search.
 */
val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // The FTS table SQL lives in SongFtsSchema, so this migration and any other user share one
        // definition.
        SongFtsSchema.createFtsTable(db)
    }
}

/**
 * Migration 4 → 5: Re-create the FTS triggers if the FTS table exists.
 *
 * We only UPDATE the triggers, no data migration required.
 */
val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // A database without the FTS table is left unchanged.
        if (SongFtsSchema.tableExists(db)) {
            SongFtsSchema.createTriggers(db)
        }
    }
}

/**
 * Migration 5 → 6: thêm cột gainDb và loudnessScanned.
 */
val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Room stores Float as REAL and Boolean as INTEGER. Existing songs therefore read as
        // unscanned, with 0.0 dB gain.
        db.execSQL("ALTER TABLE songs ADD COLUMN gainDb REAL NOT NULL DEFAULT 0.0")
        db.execSQL("ALTER TABLE songs ADD COLUMN loudnessScanned INTEGER NOT NULL DEFAULT 0")
    }
}
