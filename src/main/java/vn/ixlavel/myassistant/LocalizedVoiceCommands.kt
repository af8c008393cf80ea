/*
 * Loads voice-command phrases once, from Android string-array and string resources, when the
 * object is constructed. Phrases used for substring or prefix scans are kept as lists, and phrases
 * used for exact lookups are kept as sets. The matching methods compare the command exactly as
 * passed in, so any lowercasing or filler removal has to be done by the caller first.
 */
package vn.ixlavel.myassistant

import android.content.Context

class LocalizedVoiceCommands(context: Context) {
    /**
     * Reads through the application context, so the instance does not keep a reference to the
     * passed-in activity.
     */
    val navPrefixes               = context.applicationContext.resources.getStringArray(R.array.voice_map_nav_prefixes).toList()
    val helpCommands              = context.applicationContext.resources.getStringArray(R.array.voice_help_commands).toSet()
    val musicStopKeywords         = context.applicationContext.resources.getStringArray(R.array.voice_music_stop_keywords).toList()
    val musicResumeCommands       = context.applicationContext.resources.getStringArray(R.array.voice_music_resume_commands).toSet()
    val musicNextCommands         = context.applicationContext.resources.getStringArray(R.array.voice_music_next_commands).toSet()
    val musicPreviousCommands     = context.applicationContext.resources.getStringArray(R.array.voice_music_previous_commands).toSet()
    val openAppCommands           = context.applicationContext.resources.getStringArray(R.array.voice_open_app_commands).toSet()
    val openMapExactCommands      = context.applicationContext.resources.getStringArray(R.array.voice_open_map_exact_commands).toSet()
    val openGoogleMapsCommands    = context.applicationContext.resources.getStringArray(R.array.voice_open_google_maps_commands).toSet()
    val openVietmapCommands       = context.applicationContext.resources.getStringArray(R.array.voice_open_vietmap_commands).toSet()
    val sttFillers                = context.applicationContext.resources.getStringArray(R.array.voice_stt_fillers).toList()
    val openMapPrefix             = context.applicationContext.resources.getString(R.string.voice_open_map_prefix)

    /**
     * Substring test against every stop keyword, so a keyword also matches when it appears inside
     * a longer spoken sentence.
     */
    fun matchesMusicStop(command: String): Boolean = musicStopKeywords.any { command.contains(it) }

    /**
     * Exact set membership for the three open-map phrase sets, plus a prefix test against the
     * single open-map prefix, so a phrase such as the prefix followed by a place name still
     * counts.
     */
    fun isOpenMapCommand(s: String): Boolean =
        s in openMapExactCommands || s.startsWith(openMapPrefix) ||
            s in openGoogleMapsCommands || s in openVietmapCommands
}
