package vn.ixlavel.myassistant.data.local.dao

/**
 * Declares no members; ScanMetadataDao_Impl holds the insert adapter.
 */
interface ScanMetadataDao
