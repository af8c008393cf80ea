/*
 * Built-in Vietnamese voice-command phrases, passed to VoiceCommands as five positional lists of
 * plain lowercase strings.
 */
package vn.ixlavel.myassistant

object KeywordDefaults {
    /**
     * The lists cover playing a song, an album, an artist's music and music in general; the fifth
     * repeats a subset of the fourth.
     */
    val commands = VoiceCommands(
        listOf("mở bài hát", "phát bài hát", "chơi bài hát", "bật bài hát", "nghe bài hát", "hát bài hát", "mở bài", "phát bài", "chơi bài", "bật bài", "nghe bài", "hát bài"),
        listOf("mở album", "phát album", "chơi album", "bật album", "nghe album"),
        listOf("mở nhạc của", "phát nhạc của", "chơi nhạc của", "bật nhạc của", "nghe nhạc của", "cho nghe nhạc của", "bài của"),
        listOf("mở nhạc", "phát nhạc", "chơi nhạc", "bật nhạc", "nghe nhạc", "cho nghe nhạc", "mở track", "xin tí nhạc", "xin miếng nhạc"),
        listOf("mở nhạc", "phát nhạc", "chơi nhạc", "bật nhạc", "nghe nhạc", "cho nghe nhạc")
    )
}
