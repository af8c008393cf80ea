/*
 * Converts between the playback model Song and the stored SongEntity. toSong keeps only six
 * playback fields. toSongEntity derives every search column through TextNormalizer from the title,
 * artist, album and the file's own name and parent folder. The play statistics and loudness values
 * come in as parameters rather than being read from the Song.
 */
package vn.ixlavel.myassistant.data.local

import java.io.File

import vn.ixlavel.myassistant.Song
import vn.ixlavel.myassistant.data.local.entity.SongEntity

fun SongEntity.toSong(): Song =
    Song(
        title = title,
        artist = artist,
        album = album,
        duration = duration,
        currentPlayPosition = currentPlayPosition,
        path = path,
    )

fun Song.toSongEntity(
    lastPlayedAt: Long,
    playCount: Int,
    gainDb: Float,
    loudnessScanned: Boolean,
): SongEntity {
    // Example: /music/Pop/Hello.World.mp3 gives fileName Hello.World, because only the last
    // extension is cut and a name with no dot stays whole. It gives folderName Pop, and a path
    // with no parent gives an empty folderName.
    val file = File(path)
    val fileName = file.name.substringBeforeLast(".")
    val folderName = file.parentFile?.name.orEmpty()
    val cleanTitle = TextNormalizer.cleanMetadata(title)

    // lastModified is read from disk at mapping time and is 0 when the file no longer exists.
    return SongEntity(
        path = path,
        title = title,
        artist = artist,
        album = album,
        duration = duration,
        currentPlayPosition = currentPlayPosition,
        titleNormalized = TextNormalizer.normalizeTitleForSearch(title),
        titleCleanNormalized = TextNormalizer.normalizeForSearch(cleanTitle),
        titleSegmentsNormalized = TextNormalizer.buildTitleSegmentsNormalized(title),
        artistNormalized = TextNormalizer.normalizeForSearch(artist),
        albumNormalized = TextNormalizer.normalizeForSearch(album),
        searchTokens = TextNormalizer.buildSearchTokens(
            title = title,
            artist = artist,
            album = album,
            fileName = fileName,
            folderName = folderName,
        ),
        fileNameNormalized = TextNormalizer.normalizeForPathMatch(fileName),
        folderNameNormalized = TextNormalizer.normalizeForPathMatch(folderName),
        lastModified = file.takeIf(File::exists)?.lastModified() ?: 0L,
        lastPlayedAt = lastPlayedAt,
        playCount = playCount,
        gainDb = gainDb,
        loudnessScanned = loudnessScanned,
    )
}

/**
 * Presizes the list to the source size and keeps one Song per entity in the same order.
 */
fun List<SongEntity>.toSongs(): ArrayList<Song> =
    mapTo(ArrayList(size)) { entity -> entity.toSong() }
