package vn.ixlavel.myassistant.music

import androidx.annotation.StringRes
import vn.ixlavel.myassistant.R

/**
 * Where music can be played from. [code] is the token stored in the saved source order.
 */
enum class MusicSource(
    val code: String,
    val displayName: String,
    val builtinPackage: String?,
) {
    LOCAL("local", "điện thoại", null),
    YOUTUBE("youtube", "YouTube", "com.google.android.youtube"),
    SPOTIFY("spotify", "Spotify", "com.spotify.music");

    val playStoreUrl: String
        get() = "https://play.google.com/store/apps/details?id=${builtinPackage.orEmpty()}"

    @StringRes
    fun displayNameRes(): Int = when (this) {
        LOCAL -> R.string.music_source_local
        YOUTUBE -> R.string.music_source_youtube
        SPOTIFY -> R.string.music_source_spotify
    }

    companion object {
        val DEFAULT_ORDER: List<MusicSource> = listOf(LOCAL, YOUTUBE, SPOTIFY)

        val allSources: List<MusicSource>
            get() = MusicSource.entries
    }
}
