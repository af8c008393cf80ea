/*
 * Copies saved addresses from two JSON lists in the "app_prefs" SharedPreferences into the Room
 * addresses table, merging duplicates. It then deletes both old keys. The work runs only while the
 * table is empty, and the keys are cleared only after the insert succeeds.
 */
package vn.ixlavel.myassistant.data.local.migration

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import vn.ixlavel.myassistant.AddressInfo
import vn.ixlavel.myassistant.data.local.toEntities
import vn.ixlavel.myassistant.data.local.dao.AddressDao

object AddressPrefsToRoomMigration {

    /**
     * Any existing row skips the whole step. If nothing parses, the keys stay in place and the
     * next call tries again, because the table is still empty.
     */
    suspend fun migrateIfNeeded(context: Context, dao: AddressDao) {
        // If Room already has addresses, assume migration already done
        if (dao.getCount() > 0) return

        val prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
        val gson = Gson()

        // The LinkedHashMap keeps first-seen order, so rows are inserted with saved_addresses
        // entries first, then new ADDRESSES entries.
        val mergeByNameAndAddress = LinkedHashMap<String, AddressInfo>()

        fun addAllIfAbsent(list: List<AddressInfo>?) {
            if (list.isNullOrEmpty()) return
            for (ai in list) {
                // For example, name "Home" and address "1 A St" give the key "Home|1 A St". A
                // later entry with the same pair is dropped even if its other fields differ.
                val key = "${ai.name}|${ai.address}" // name|address
                mergeByNameAndAddress.putIfAbsent(key, ai)
            }
        }

        // Read saved_addresses
        prefs.getString("saved_addresses", null)?.let { json ->
            try {
                // The TypeToken keeps the List element type for Gson. A parse failure is only
                // logged, so the ADDRESSES key is still read. A null result is absorbed by
                // addAllIfAbsent.
                val type = object : TypeToken<List<AddressInfo>>() {}.type
                addAllIfAbsent(gson.fromJson<List<AddressInfo>>(json, type))
            } catch (e: Exception) {
                Log.e("AddressPrefsMigration", "Failed to parse saved_addresses", e)
            }
        }

        // Read ADDRESSES if anything returned
        prefs.getString("ADDRESSES", null)?.let { json ->
            if (json.isNotBlank() && json != "[]") {
                // Blank strings and "[]" are skipped before parsing.
                try {
                    val type = object : TypeToken<List<AddressInfo>>() {}.type
                    addAllIfAbsent(gson.fromJson<List<AddressInfo>>(json, type))
                } catch (e: Exception) {
                    Log.e("AddressPrefsMigration", "Failed to parse ADDRESSES", e)
                }
            }
        }

        // Returns before touching the prefs, so no data is deleted when nothing was read.
        if (mergeByNameAndAddress.isEmpty()) return

        // If insertAll throws, the keys below are never removed and the migration can be retried.
        dao.insertAll(
            mergeByNameAndAddress.values.toList().toEntities()
        )

        // The core-ktx edit call applies asynchronously by default.
        prefs.edit {
            remove("saved_addresses")
            remove("ADDRESSES")
        }

        Log.d("AddressPrefsMigration", "Migrated ${mergeByNameAndAddress.size} addresses from SharedPreferences to Room")
    }
}
