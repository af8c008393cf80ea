package vn.ixlavel.myassistant.data.local.dao

/**
 * Declares no members; AddressDao_Impl holds the insert and delete adapters.
 */
interface AddressDao
