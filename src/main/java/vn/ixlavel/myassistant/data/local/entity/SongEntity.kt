/*
 * Defines the Room row for one song file, keyed by its path. Each row holds display metadata and
 * the playback position, normalized copies of the text fields for searching, play-frequency
 * counters, and loudness results.
 */
package vn.ixlavel.myassistant.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Every normalized search column, lastPlayedAt and lastModified get an index for lookups and
 * ordering. path is both the primary key and a unique index, so each file path maps to at most one
 * row.
 */
@Entity(
    tableName = "songs",
    indices = [
        Index(value = ["titleNormalized"]),
        Index(value = ["titleCleanNormalized"]),
        Index(value = ["titleSegmentsNormalized"]),
        Index(value = ["artistNormalized"]),
        Index(value = ["albumNormalized"]),
        Index(value = ["fileNameNormalized"]),
        Index(value = ["folderNameNormalized"]),
        Index(value = ["searchTokens"]),
        Index(value = ["lastPlayedAt"]),
        Index(value = ["lastModified"]),
        Index(value = ["path"], unique = true)
    ]
)
/**
 * Rows written before the later migrations read empty normalized fields, zero play counts, a
 * gainDb of 0.0 and a loudnessScanned of false until they are rewritten.
 */
data class SongEntity(
    @PrimaryKey
    val path: String,

    val title: String,
    val artist: String,
    val album: String,
    val duration: Long,
    val currentPlayPosition: Long,

    // Normalized search fields (raw, cleaned, segmented)
    val titleNormalized: String,
    val titleCleanNormalized: String,
    val titleSegmentsNormalized: String,
    val artistNormalized: String,
    val albumNormalized: String,
    val searchTokens: String,
    val fileNameNormalized: String,
    val folderNameNormalized: String,
    // File lastModified timestamp
    val lastModified: Long,
    // Frequency tracking
    val lastPlayedAt: Long,
    val playCount: Int,
    // Loudness data
    val gainDb: Float,
    val loudnessScanned: Boolean
)
