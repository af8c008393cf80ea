/*
 * Holds four keyword lists that Gson fills from the JSON keys song, album, artist and online.
 */
package vn.ixlavel.myassistant

import com.google.gson.annotations.SerializedName

data class Keywords(
    @SerializedName("song") val song: List<String>,
    @SerializedName("album") val album: List<String>,
    @SerializedName("artist") val artist: List<String>,
    @SerializedName("online") val online: List<String>
)
