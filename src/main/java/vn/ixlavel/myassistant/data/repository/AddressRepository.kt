/*
 * Wraps the Room address DAO behind one shared repository instance and converts stored entities to
 * AddressInfo values for callers. Each public operation first runs the preference-to-Room
 * migration step, then reads or writes through the DAO. replaceAll runs its delete and insert
 * inside one database transaction.
 */
package vn.ixlavel.myassistant.data.repository

import android.content.Context
import android.util.Log
import androidx.room.withTransaction
import vn.ixlavel.myassistant.AddressInfo
import vn.ixlavel.myassistant.data.local.DatabaseProvider
import vn.ixlavel.myassistant.data.local.dao.AddressDao
import vn.ixlavel.myassistant.data.local.migration.AddressPrefsToRoomMigration
import vn.ixlavel.myassistant.data.local.toAddressInfos
import vn.ixlavel.myassistant.data.local.toEntities
import vn.ixlavel.myassistant.data.local.toEntity

/**
 * Repository for managing saved addresses using Room, migrating stored preference data first
 * Provides async access to address operations
 */
class AddressRepository(context: Context) {
    
    /**
     * The application context is kept so the long-lived singleton does not hold on to an Activity
     * or other short-lived context.
     */
    private val appContext: Context = context.applicationContext
    /**
     * The DAO is fetched once at construction and reused by every method.
     */
    private val addressDao: AddressDao = DatabaseProvider.getDatabase(appContext).getAddressDao()
    
    companion object {
        // Volatile makes an instance written by one thread visible to others before they reach the
        // lock.
        @Volatile
        private var INSTANCE: AddressRepository? = null
        
        fun getInstance(context: Context): AddressRepository {
            return INSTANCE ?: synchronized(this) {
                // The second null check inside the lock stops two racing threads from each
                // building an instance. Once one exists, the context passed to later calls is
                // ignored.
                INSTANCE ?: AddressRepository(context).also { INSTANCE = it }
            }
        }
    }

    suspend fun migrateFromPrefs() {
        AddressPrefsToRoomMigration.migrateIfNeeded(appContext, addressDao)
    }

    suspend fun getAll(): List<AddressInfo> {
        migrateFromPrefs()
        return addressDao.getAll().toAddressInfos()
    }

    suspend fun getNamed(): List<AddressInfo> {
        migrateFromPrefs()
        return addressDao.getNamed().toAddressInfos()
    }

    suspend fun getUnnamed(): List<AddressInfo> {
        migrateFromPrefs()
        return addressDao.getUnnamed().toAddressInfos()
    }

    suspend fun findByNameIgnoreCase(name: String): AddressInfo? {
        migrateFromPrefs()
        val entity = addressDao.findByNameIgnoreCase(name) ?: return null
        // Maps the entity field by field, in the order id, name, address, coordinates.
        return AddressInfo(entity.id, entity.name, entity.address, entity.coordinates)
    }

    suspend fun insertAddress(address: AddressInfo): Long {
        migrateFromPrefs()
        // Returns whatever Long the DAO insert produces.
        return addressDao.insert(address.toEntity())
    }

    suspend fun updateAddress(address: AddressInfo) {
        migrateFromPrefs()
        addressDao.update(address.toEntity())
    }

    suspend fun deleteAddress(id: Long) {
        migrateFromPrefs()
        addressDao.deleteById(id)
    }

    suspend fun nameExists(name: String): Boolean {
        migrateFromPrefs()
        return addressDao.nameExists(name)
    }

    suspend fun addUnnamedAddress(name: String, coordinates: String) {
        migrateFromPrefs()
        // Skip when this address is already stored
        if (addressDao.addressExists(name)) return
        // The id is 0 and the name is empty, and the name parameter is stored as the address
        // field. That is the same value checked by addressExists above.
        val tempAddress = AddressInfo(0L, "", name, coordinates)
        addressDao.insert(tempAddress.toEntity())
        Log.d("AddressRepository", "Added unnamed address: $name")
    }

    /**
     * Replace the entire address list with new entries
     */
    suspend fun replaceAll(addresses: java.util.ArrayList<AddressInfo>) {
        migrateFromPrefs()
        // Deletion runs even for an empty list, so passing no entries clears every saved address.
        // Delete and insert are one transaction: if the insert fails, the old list stays.
        DatabaseProvider.getDatabase(appContext).withTransaction {
            addressDao.deleteAll()
            if (addresses.isNotEmpty()) {
                val entities = addresses.toEntities()
                addressDao.insertAll(entities)
            }
        }
        // The logged count is the size of the input list, including zero when the list was
        // cleared.
        Log.d("AddressRepository", "Replaced address list with ${addresses.size} items")
    }
}
