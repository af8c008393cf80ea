/*
 * Reads a Gson-serialized song list from the "MusicApp" preferences file and writes it into Room
 * through the DAO, then deletes the preferences entry so the copy happens once.
 */
package vn.ixlavel.myassistant.data.local.migration

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import vn.ixlavel.myassistant.Song
import vn.ixlavel.myassistant.data.local.toSongEntity
import vn.ixlavel.myassistant.data.local.dao.SongDao

/**
 * Migrates existing song list from SharedPreferences (key: song_list) to Room.
 * Does nothing when Room already holds songs.
 */
object PrefsToRoomMigration {

    suspend fun migrateIfNeeded(context: Context, dao: SongDao) {
        val existing = dao.getCount()
        if (existing > 0) return

        val prefs = context.getSharedPreferences("MusicApp", Context.MODE_PRIVATE)
        val json = prefs.getString("song_list", null) ?: return

        try {
            val type = object : TypeToken<ArrayList<Song>>() {}.type
            // A JSON literal null makes Gson return null, which exits without touching either
            // store.
            val list: List<Song> = Gson().fromJson(json, type) ?: return
            if (list.isEmpty()) return

            val entities = list.map { it.toSongEntity(0L, 0, 0f, false) }
            dao.upsertSongs(entities)
            // The key is removed only after the upsert returns, so a failed write keeps the data
            // for another attempt while Room stays empty.
            prefs.edit().remove("song_list").apply()
            android.util.Log.d("PrefsToRoomMigration", "Migrated ${list.size} songs from SharedPreferences to Room")
        } catch (e: Exception) {
            android.util.Log.e("PrefsToRoomMigration", "Failed to migrate song_list from SharedPreferences", e)
        }
    }
}
