package vn.ixlavel.myassistant

import vn.ixlavel.myassistant.data.local.TextNormalizer
import vn.ixlavel.myassistant.data.repository.MusicSearchRanker

/**
 * Vietnamese text helpers for in-memory song matching.
 */
object ViTextUtils {

    private val whitespace = Regex("\\s+")
    private val nonLetterDigit = Regex("[^\\p{L}\\p{N}]+")
    private val artistSeparators =
        Regex("\\s*(?:,|;|&|/|\\+|\\bfeat\\.?|\\bft\\.?|\\bx\\b|\\bvà\\b)\\s*", RegexOption.IGNORE_CASE)

    /** Lowercase, accents removed, whitespace collapsed; punctuation is kept. */
    fun normalizeText(text: String): String =
        TextNormalizer.removeAccents(text).lowercase().replace(whitespace, " ").trim()

    /** Accent-free lowercase key with noise tags and separators removed, e.g. "Lạc Trôi" → "lactroi". */
    fun toSearchKey(text: String): String =
        TextNormalizer.normalizeForPathMatch(text)

    /** Title parts split on commas, dashes and similar separators. */
    fun splitTitle(title: String): List<String> =
        TextNormalizer.extractTitleSegments(title)

    /** Single artist names from a combined artist string ("A, B feat. C" → [A, B, C]). */
    fun splitArtists(artist: String): List<String> =
        artist.split(artistSeparators).map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    /**
     * Similarity in 0..1 of the two texts after normalizing, with their words sorted so that word
     * order does not count.
     */
    fun matchRatio(text: String, query: String): Float {
        val a = sortedTokens(text)
        val b = sortedTokens(query)
        if (a.isEmpty() || b.isEmpty()) return 0f
        return MusicSearchRanker.similarity(a, b)
    }

    private fun sortedTokens(text: String): String =
        normalizeText(text).split(nonLetterDigit).filter { it.isNotEmpty() }.sorted().joinToString(" ")
}
