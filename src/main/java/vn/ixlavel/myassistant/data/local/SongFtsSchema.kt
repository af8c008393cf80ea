/*
 * Maintains an FTS4 index over the four normalized search columns of songs. createFtsTable creates
 * songs_fts only when tableExists finds it absent, copies every existing song into it under the
 * same rowid, and then calls createTriggers in every case. createTriggers drops and recreates
 * three triggers, so that later inserts, deletes and relevant updates on songs are mirrored into
 * songs_fts by rowid. Calling createFtsTable on a database that already has the table leaves the
 * table and its rows untouched and only rebuilds the triggers.
 */
package vn.ixlavel.myassistant.data.local

import androidx.sqlite.db.SupportSQLiteDatabase

object SongFtsSchema {

    /**
     * Precondition: songs must already exist with the four copied columns, because the backfill
     * selects them. The backfill runs only when the table is first created, so this method never
     * resyncs an existing songs_fts.
     */
    fun createFtsTable(db: SupportSQLiteDatabase) {
        if (!tableExists(db)) {
            db.execSQL(
                """
                CREATE VIRTUAL TABLE songs_fts USING fts4(
                    titleNormalized,
                    artistNormalized,
                    albumNormalized,
                    searchTokens,
                    tokenize=unicode61
                )
                """.trimIndent(),
            )
            // Copying songs.rowid into songs_fts.rowid lets the triggers reach a song's index row
            // by the same number.
            db.execSQL(
                """
                INSERT INTO songs_fts(rowid, titleNormalized, artistNormalized, albumNormalized, searchTokens)
                SELECT rowid, titleNormalized, artistNormalized, albumNormalized, searchTokens FROM songs
                """.trimIndent(),
            )
        }
        createTriggers(db)
    }

    // Recreates the triggers that keep songs_fts in sync with songs.
    fun createTriggers(db: SupportSQLiteDatabase) {
        db.execSQL("DROP TRIGGER IF EXISTS songs_fts_insert")
        db.execSQL("DROP TRIGGER IF EXISTS songs_fts_delete")
        db.execSQL("DROP TRIGGER IF EXISTS songs_fts_update")

        db.execSQL(
            """
            CREATE TRIGGER songs_fts_insert AFTER INSERT ON songs BEGIN
              INSERT INTO songs_fts(rowid, titleNormalized, artistNormalized, albumNormalized, searchTokens)
              VALUES (new.rowid, new.titleNormalized, new.artistNormalized, new.albumNormalized, new.searchTokens);
            END
            """.trimIndent(),
        )
        db.execSQL(
            """
            CREATE TRIGGER songs_fts_delete AFTER DELETE ON songs BEGIN
              INSERT INTO songs_fts(songs_fts, rowid, titleNormalized, artistNormalized, albumNormalized, searchTokens)
              VALUES('delete', old.rowid, old.titleNormalized, old.artistNormalized, old.albumNormalized, old.searchTokens);
            END
            """.trimIndent(),
        )
        // AFTER UPDATE OF fires only when one of the four listed columns appears in the UPDATE's
        // SET clause. An UPDATE that sets only gainDb or playCount leaves songs_fts alone.
        db.execSQL(
            """
            CREATE TRIGGER songs_fts_update
            AFTER UPDATE OF titleNormalized, artistNormalized, albumNormalized, searchTokens ON songs BEGIN
              INSERT INTO songs_fts(songs_fts, rowid, titleNormalized, artistNormalized, albumNormalized, searchTokens)
              VALUES('delete', old.rowid, old.titleNormalized, old.artistNormalized, old.albumNormalized, old.searchTokens);
              INSERT INTO songs_fts(rowid, titleNormalized, artistNormalized, albumNormalized, searchTokens)
              VALUES (new.rowid, new.titleNormalized, new.artistNormalized, new.albumNormalized, new.searchTokens);
            END
            """.trimIndent(),
        )
    }

    /**
     * True when sqlite_master has a row of type 'table' named songs_fts. Virtual tables are
     * recorded there under that type as well.
     */
    fun tableExists(db: SupportSQLiteDatabase): Boolean {
        db.query("SELECT name FROM sqlite_master WHERE type='table' AND name='songs_fts'").use { cursor ->
            return cursor.moveToFirst()
        }
    }
}
