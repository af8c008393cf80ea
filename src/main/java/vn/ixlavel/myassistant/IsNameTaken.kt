/*
 * Extension that reports whether the repository already holds the given name.
 */
package vn.ixlavel.myassistant

import vn.ixlavel.myassistant.data.repository.AddressRepository

suspend fun AddressRepository.isNameTaken(name: String): Boolean {
    return nameExists(name)
}
