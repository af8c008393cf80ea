package vn.ixlavel.myassistant.data.local.dao

import vn.ixlavel.myassistant.data.local.entity.ScanMetadataEntity

/**
 * ScanMetadataDao_Impl holds the insert adapter.
 */
interface ScanMetadataDao {
    suspend fun insert(entity: ScanMetadataEntity)
}
