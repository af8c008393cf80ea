/*
 * Holds one parsed voice command, with its search term and source text.
 */
package vn.ixlavel.myassistant

data class ParsedVoiceCommand(
    val mode: VoiceSearchMode,
    val searchTerm: String?,
    val online: Boolean = false,
    val rawQuery: String = "",
    val matchedCommand: String? = null
)
