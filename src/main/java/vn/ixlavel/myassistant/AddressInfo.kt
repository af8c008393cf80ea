package vn.ixlavel.myassistant

/**
 * A saved address. An id of 0 marks an entry not yet stored; an empty name marks an unnamed one.
 */
data class AddressInfo(
    val id: Long,
    var name: String,
    val address: String,
    val coordinates: String,
) {
    constructor(name: String, address: String, coordinates: String) : this(0L, name, address, coordinates)
}
