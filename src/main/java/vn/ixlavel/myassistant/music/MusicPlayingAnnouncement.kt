package vn.ixlavel.myassistant.music

/**
 * Câu nói khi mở nhạc.
 */
object MusicPlayingAnnouncement {

    // Hành động: ghép câu "Đang phát …"; Tham số: subject (tên bài/khoá), source; Trả về: câu TTS.
    fun buildPlayingAnnouncement(subject: String, source: MusicSource): String {
        val cleanSubject = subject.trim().ifBlank { "nhạc" }
        // A subject that already contains "nhạc", "bài" or "album" is used as is. Otherwise it
        // gets a "nhạc" prefix, so "lofi" becomes "Đang phát nhạc lofi trên …". A blank subject
        // becomes plain "nhạc".
        val subjectPhrase = when {
            cleanSubject.contains("nhạc", ignoreCase = true)
                || cleanSubject.contains("bài", ignoreCase = true)
                || cleanSubject.contains("album", ignoreCase = true) -> cleanSubject
            else -> "nhạc $cleanSubject"
        }
        return "Đang phát $subjectPhrase trên ${source.displayName}"
    }
}
