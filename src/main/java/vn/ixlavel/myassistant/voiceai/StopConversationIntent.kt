/*
 * Decides whether a Vietnamese or English utterance asks to end the conversation. isStopRequest
 * first normalizes the text and then rejects question-like or "keep going" input. It then accepts
 * an exact stop phrase, a stop phrase followed by up to three trailing particles, or a multi-word
 * stop phrase inside a slightly longer input. All phrase lists are fixed and are read through
 * stopPhrasesByLanguage.
 */
package vn.ixlavel.myassistant.voiceai

/**
 * Detects user requests to stop/cancel the conversation (VI + EN).
 *
 * Questions about stopping (e.g. "làm sao để dừng", "stop là gì") are not
 * treated as stop requests.
 */
object StopConversationIntent {
    /**
     * These entries are compared with normalized input, so they must be lowercase with single
     * spaces.
     */
    private val viStopPhrases = listOf(
        // Single tokens / commands
        "dừng", "ngừng", "ngưng", "thôi", "thôi nhé", "thôi nha", "đủ rồi", "được rồi",
        "ok dừng", "ok thôi", "thôi được rồi",
        // Command forms
        "ngưng đi", "ngưng nhé", "im", "im đi", "im nào", "im thôi", "câm",
        "không nói nữa", "đừng nói nữa", "không cần nói nữa", "khỏi nói nữa",
        "đủ rồi cảm ơn", "cảm ơn đủ rồi", "được rồi cảm ơn",
        // Stronger / chat-specific
        "không cần nữa", "không cần trả lời nữa", "không cần chat nữa",
        "không cần tư vấn nữa", "không muốn chat nữa", "không muốn nói chuyện nữa",
        "không muốn hỏi nữa", "không muốn nghe nữa",
        // Longer phrases
        "dừng nói", "ngừng nói", "dừng chat", "ngừng chat", "tắt chat", "đóng chat",
        "thoát chat", "kết thúc chat", "kết thúc hội thoại", "kết thúc cuộc trò chuyện",
        "kết thúc trò chuyện", "dừng cuộc trò chuyện", "dừng cuộc hội thoại",
        "dừng trả lời", "ngừng trả lời", "đừng trả lời nữa", "dừng lại", "thoát",
        "kết thúc", "tắt trợ lý"
    )

    /**
     * Full-phrase stop triggers (normalized, lowercase).
     */
    private val enStopPhrases = listOf(
        "stop", "stop it", "stop talking", "stop chatting", "stop chat", "stop now",
        "that's enough", "thats enough", "enough", "cancel", "quit", "exit",
        "close chat", "end", "end chat",
        "end conversation", "terminate",
        "no more", "no thanks", "thanks that's enough", "thanks thats enough",
        "thank you that's enough", "thank you thats enough",
        "don't answer", "dont answer", "don't reply", "dont reply",
        "be quiet", "shut up", "silent"
    )

    /**
     * Entries are matched as substrings and are checked before any stop phrase, so a hit always
     * wins; for example, "tôi không dừng" is rejected.
     */
    private val viStopQuestions = listOf(
        "làm sao để dừng", "làm sao dừng", "cách dừng", "hướng dẫn dừng",
        "đừng dừng", "không được dừng", "không dừng",
        "tiếp tục nói", "tiếp tục đi", "tiếp tục chat", "nói tiếp", "chat tiếp",
        "stop nghĩa là gì", "stop là gì", "tại sao phải stop", "tại sao stop",
        "nghĩa của stop"
    )

    private val enStopQuestions = listOf(
        "how to stop", "how do i stop", "what does stop mean", "what is stop",
        "why stop", "don't stop", "do not stop",
        "keep talking", "continue talking", "continue please", "keep going"
    )

    /** Trailing particles that can follow a stop command (vi: "dừng nhé", "dừng nha"). */
    private val viTrailingParticles = listOf(
        " nhé", " nha", " ạ", " đi", " nào", " thôi", " với", " bạn", " nhé bạn", " nha bạn"
    )

    /**
     * Maps a language code to its pair of stop phrases and questions, and isStopRequest merges
     * both languages.
     */
    private val stopPhrasesByLanguage = mapOf(
        "vi" to (viStopPhrases to viStopQuestions),
        "en" to (enStopPhrases to enStopQuestions)
    )

    fun isStopRequest(text: String): Boolean {
        if (text.isBlank()) return false
        // Example: "  Dừng   lại!! " becomes "dừng lại", because whitespace runs collapse and
        // non-letter, non-digit characters are trimmed from both ends.
        val normalized = text
            .lowercase()
            .trim()
            .replace(Regex("\\s+"), " ")
            .trim { !it.isLetterOrDigit() }
            .trim()
        // Input made only of punctuation or symbols ends up empty here.
        if (normalized.isEmpty()) return false

        val allStopPhrases = mutableListOf<String>()
        val allStopQuestions = mutableListOf<String>()
        for (lang in setOf("vi", "en")) {
            stopPhrasesByLanguage[lang]?.let { (phrases, questions) ->
                allStopPhrases.addAll(phrases)
                allStopQuestions.addAll(questions)
            }
        }
        if (allStopPhrases.isEmpty()) return false

        // Questions about stop are not commands to stop
        if (allStopQuestions.any {
                // The contains check already covers equality and prefix matches.
                normalized == it ||
                    normalized.startsWith("$it ") ||
                    normalized.contains(it)
            }
        ) {
            return false
        }

        // This check rejects question-shaped Vietnamese input even when no listed question phrase
        // appears.
        if (normalized.endsWith(" nghĩa là gì") ||
            normalized.endsWith(" là gì") ||
            normalized.startsWith("làm sao ") ||
            normalized.startsWith("cách ") ||
            normalized.startsWith("hướng dẫn ") ||
            normalized.startsWith("tại sao ")
        ) {
            return false
        }

        if (allStopPhrases.contains(normalized)) return true

        var core = normalized
        var strippedTrailing = true
        var trailingPasses = 0
        // Each pass removes at most one particle. Example: "dừng nhé bạn" loses " bạn" in pass
        // one, because it comes before " nhé bạn" in the list, and then " nhé" in pass two,
        // leaving "dừng".
        while (strippedTrailing && trailingPasses < 3) {
            strippedTrailing = false
            trailingPasses++
            for (suffix in viTrailingParticles) {
                // The length guard stops a suffix from consuming the whole string.
                if (core.endsWith(suffix) && core.length > suffix.length) {
                    core = core.removeSuffix(suffix).trim()
                    strippedTrailing = true
                    break
                }
            }
        }
        // An exact match was already tested, so this only counts when at least one particle was
        // removed.
        if (core != normalized && allStopPhrases.contains(core)) return true

        // Multi-word phrases inside a short input, e.g. "kết thúc luôn" (at most 12 extra characters)
        return allStopPhrases.any { phrase ->
            phrase.contains(' ') &&
                normalized.contains(phrase) &&
                normalized.length <= phrase.length + 12
        }
    }
}
