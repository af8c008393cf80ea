package vn.ixlavel.myassistant.music

import android.content.Context

/**
 * Đọc thứ tự ưu tiên nguồn nhạc đã lưu.
 */
object MusicSourceOrderStore {

    // Hành động: đọc dữ liệu; Tham số: context; Trả về: danh sách nguồn đã lưu (đủ mặc định nếu thiếu).
    fun loadOrder(context: Context): List<MusicSource> {
        val pref = context.getSharedPreferences("playback_settings", Context.MODE_PRIVATE)
        val raw = pref.getString("music_source_order", null)
        if (raw.isNullOrBlank()) {
            return MusicSource.DEFAULT_ORDER
        }
        // Codes are matched ignoring case, and unknown codes are dropped.
        val parsed = raw.split(',')
            .map { it.trim() }
            .mapNotNull { code -> MusicSource.entries.find { s -> s.code.equals(code, ignoreCase = true) } }
        // If the saved value has no recognised code, the default order is returned.
        if (parsed.isEmpty()) {
            return MusicSource.DEFAULT_ORDER
        }
        val ordered = parsed.distinct().toList()
        val missing = MusicSource.DEFAULT_ORDER.filter { it !in ordered }
        // Duplicates keep their first occurrence. Sources missing from the saved list come after
        // the saved ones, in default order.
        return ordered + missing
    }

}
