/*
 * Declares the suspending address operations that AddressDao_Impl implements: full, named and
 * unnamed list reads, a count, lookup and existence checks by name or address text, and single or
 * batch writes.
 */
package vn.ixlavel.myassistant.data.local.dao

import vn.ixlavel.myassistant.data.local.entity.AddressEntity

/**
 * Address queries; AddressDao_Impl holds the insert and delete adapters.
 */
interface AddressDao {
    suspend fun getAll(): List<AddressEntity>
    suspend fun getNamed(): List<AddressEntity>
    suspend fun getUnnamed(): List<AddressEntity>
    suspend fun getCount(): Int
    suspend fun findByNameIgnoreCase(name: String): AddressEntity?
    suspend fun nameExists(name: String): Boolean
    suspend fun addressExists(address: String): Boolean
    suspend fun insert(entity: AddressEntity): Long
    suspend fun insertAll(entities: List<AddressEntity>)
    suspend fun update(entity: AddressEntity)
    suspend fun deleteById(id: Long)
    suspend fun deleteAll()
}
