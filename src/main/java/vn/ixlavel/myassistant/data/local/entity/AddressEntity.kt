package vn.ixlavel.myassistant.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "addresses",
    indices = [
        Index(value = ["name"]),
        Index(value = ["nameNormalized"]),
        Index(value = ["address"])
    ]
)
/**
 * With autoGenerate, an id of 0 is treated as unset, so Room assigns a new row id on insert.
 */
data class AddressEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long,

    val name: String,
    val address: String,

    val coordinates: String,

    // Normalized for search
    val nameNormalized: String,
)
