package vn.ixlavel.myassistant

import com.google.gson.annotations.SerializedName

/**
 * Command phrases per search mode, read from the "commands" object of the keyword config.
 */
data class VoiceCommands(
    @SerializedName("song") val song: List<String> = emptyList(),
    @SerializedName("album") val album: List<String> = emptyList(),
    @SerializedName("artist") val artist: List<String> = emptyList(),
    @SerializedName("general") val general: List<String> = emptyList(),
    @SerializedName("random") val random: List<String> = emptyList(),
)
