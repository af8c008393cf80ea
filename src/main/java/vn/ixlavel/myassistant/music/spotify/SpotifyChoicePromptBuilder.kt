package vn.ixlavel.myassistant.music.spotify

/** The spoken question that lists several Spotify results by number. */
object SpotifyChoicePromptBuilder {
    fun buildPrompt(items: List<SpotifySearchItem>): String {
        val choices = items.mapIndexed { i, item ->
            val kind = when (item.type) {
                SpotifySearchItem.Type.TRACK -> "bài"
                SpotifySearchItem.Type.ALBUM -> "album"
                SpotifySearchItem.Type.ARTIST -> "nghệ sĩ"
                SpotifySearchItem.Type.PLAYLIST -> "danh sách phát"
            }
            val artist = item.artist().takeIf { it.isNotBlank() }?.let { " của $it" } ?: ""
            "Số ${i + 1}: $kind ${item.name}$artist"
        }
        return "Tìm thấy ${items.size} kết quả trên Spotify. ${choices.joinToString(". ")}. Bạn muốn phát số mấy?"
    }
}
