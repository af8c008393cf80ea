/*
 * A one-argument callback for the settings screen whose kind picks the job. Kind 1 stores a music
 * source order in preferences and yields Unit. Every other kind returns the display name of the
 * given source.
 */
package app.callback

import app.dao.DaoQueryAction
import kotlin.jvm.functions.Function1
import vn.ixlavel.myassistant.SettingsActivity
import vn.ixlavel.myassistant.music.MusicSource
import vn.ixlavel.myassistant.music.MusicSourceResolver

class MusicSourceAction
    constructor(val activity: SettingsActivity, val kind: Int) :
    Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> {
            MusicSourceResolver.getDisplayName(activity, p1 as MusicSource)
        }

        1 -> {
            val ordered = p1 as List<MusicSource>
            val all = MusicSource.allSources
            // Sources missing from the ordered list go first, then the list itself. With all
            // sources [A, B, C] and ordered [C, A], the result is [B, C, A].
            val rest = all.filter { it !in ordered }
            val result = rest + ordered
            val value =
                result.map(DaoQueryAction(9)).joinToString(",")
            activity.getSharedPreferences("playback_settings", android.content.Context.MODE_PRIVATE).edit()
                .putString("music_source_order", value)
                .apply()
        }

        else -> {
            MusicSourceResolver.getDisplayName(activity, p1 as MusicSource)
        }
    }
}
