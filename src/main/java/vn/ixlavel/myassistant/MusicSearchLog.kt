/*
 * Writes debug lines for the music search flow under one tag. The helpers format the raw and
 * normalized command, the parsed result, queries, song lists and ranking scores. All output goes
 * through logDebug.
 */
package vn.ixlavel.myassistant

import android.util.Log

object MusicSearchLog {

    fun logDebug(message: String) {
        Log.d("MusicSearch", message)
    }

    fun logParsed(parsed: ParsedVoiceCommand) {
        logDebug(
            "parsed → mode=${parsed.mode} online=${parsed.online} " +
                "searchTerm=\"${parsed.searchTerm}\""
        )
    }

    fun logCommand(rawCommand: String, normalizedCommand: String) {
        logDebug("════════ music search ════════")
        logDebug("rawCommand: $rawCommand")
        logDebug("normalizedCommand: $normalizedCommand")
    }

    fun logQuery(label: String, query: String) {
        logDebug("[$label] query=\"$query\"")
    }

    fun logSongList(label: String, playPosition: Int = -1, songList: List<Song>) {
        logDebug("─── $label (${songList.size} songs, playPosition=$playPosition) ───")
        // Only the first 15 songs are listed. A list of 20 prints 15 lines and then "… +5 more".
        songList.take(15).forEachIndexed { index, song ->
            logDebug(
                "  #${index + 1} title=\"${song.title}\" artist=\"${song.artist}\" " +
                    "album=\"${song.album}\" path=\"${song.path}\""
            )
        }
        if (songList.size > 15) {
            logDebug("  … +${songList.size - 15} more")
        }
    }

    fun logRanking(label: String?, ranked: List<Pair<String, Int>>) {
        // With no scores, only the label is printed, and no header.
        if (ranked.isEmpty()) {
            logDebug("ranker: $label")
            return
        }
        logDebug("ranker top ${ranked.size}:")
        ranked.forEachIndexed { index, (name, score) ->
            logDebug("  #${index + 1} score=$score $name")
        }
    }
}
