/*
 * Extension that saves a name and address through the repository, passing an empty third
 * AddressInfo field and returning the insert's Long result.
 */
package vn.ixlavel.myassistant

import vn.ixlavel.myassistant.data.repository.AddressRepository

suspend fun AddressRepository.insertNamedAddress(name: String, address: String): Long {
    return insertAddress(AddressInfo(name, address, ""))
}
