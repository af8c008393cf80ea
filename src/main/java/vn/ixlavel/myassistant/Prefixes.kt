/*
 * Three string lists that Gson maps from the JSON keys song, album and online.
 */
package vn.ixlavel.myassistant

import com.google.gson.annotations.SerializedName

data class Prefixes(
    @SerializedName("song")
    val song: List<String>,
    @SerializedName("album")
    val album: List<String>,
    @SerializedName("online")
    val online: List<String>
)
