/*
 * Gson-mapped keyword configuration whose SerializedName keys fix the JSON field names; the
 * synonyms and commands defaults apply when the constructor is called from Kotlin.
 */
package vn.ixlavel.myassistant

import com.google.gson.annotations.SerializedName

data class KeywordConfig(
    @SerializedName("keywords") val keywords: Keywords,
    @SerializedName("prefixes") val prefixes: Prefixes,
    @SerializedName("suffixes") val suffixes: List<String>,
    @SerializedName("separators") val separators: List<String>,
    @SerializedName("synonyms") val synonyms: List<List<String>> = emptyList(),
    @SerializedName("commands") val commands: VoiceCommands = VoiceCommands()
)
