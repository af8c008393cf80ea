package vn.ixlavel.myassistant.music

import android.app.Activity
import android.content.Context
import vn.ixlavel.myassistant.R

/**
 * Tên hiển thị và danh sách nguồn nhạc dùng được theo thứ tự ưu tiên.
 */
object MusicSourceResolver {

    data class SourceItem(
        val source: MusicSource,
        val displayName: String,
        val available: Boolean
    )

    // Hành động: đọc dữ liệu; Tham số: context; Trả về: các nguồn dùng được, theo thứ tự ưu tiên.
    fun getAvailableSources(context: Context): List<MusicSource> {
        val order = MusicSourceOrderStore.loadOrder(context)
        /**
         * The saved priority order is kept. Sources that are not installed, and Spotify for users
         * not on the allow list, are dropped. Each call reads preferences and the package manager
         * again.
         */
        return order.filter { MusicAppDetector.isSourceAvailable(context, it) }
    }

    // Hành động: đọc dữ liệu; Tham số: activity, source; Trả về: tên hiển thị tiếng Việt.
    fun getDisplayName(activity: Activity, source: MusicSource): String {
        // The when covers every MusicSource, so adding a source requires a new branch here.
        return when (source) {
            MusicSource.LOCAL -> activity.getString(R.string.music_source_local)
            MusicSource.YOUTUBE -> activity.getString(R.string.music_source_youtube)
            MusicSource.SPOTIFY -> activity.getString(R.string.music_source_spotify)
        }
    }
}
