package vn.ixlavel.myassistant.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

// Single-row table: the id is always 1
@Entity(tableName = "scan_metadata")
data class ScanMetadataEntity(
    @PrimaryKey
    val id: Int = 1,
    val lastScanTime: Long,
    val songCount: Int,
)
