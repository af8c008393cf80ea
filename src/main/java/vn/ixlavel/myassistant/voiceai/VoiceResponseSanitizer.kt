/*
 * Holds precompiled regexes that match Markdown emphasis, headings, bullets, surrounding quotes,
 * stray dashes and dot runs, and whitespace runs in text.
 */
package vn.ixlavel.myassistant.voiceai

object VoiceResponseSanitizer {
    val emphasisPattern = Regex("\\*{1,3}|_{1,2}")
    val headingPattern = Regex("#{1,6}\\s*")
    val bulletPattern = Regex("(?m)(?:^|[.!?;]\\s+)[\\s]*[-*•]\\s+")
    val whitespacePattern = Regex("\\s+")
    val quotePattern = Regex("^[\"'\"\"''«»]+|[\"'\"\"''«»]+$")
    val dashPattern = Regex("(?<!\\d)-(?!\\d)")
    val dotPattern = Regex("(?<!\\d)\\.{2,}(?!\\d)|(?<=\\s)\\.(?=\\s)|^\\s*\\.\\s*")
}
