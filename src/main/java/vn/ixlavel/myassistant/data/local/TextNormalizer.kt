/*
 * Turns song metadata into the strings stored in the search columns. cleanMetadata strips tag
 * words and collapses whitespace, and the search, path, segment and token builders all start from
 * it. The search and path forms also drop accents and lowercase, while tokens are lowercased but
 * keep their accents.
 */
package vn.ixlavel.myassistant.data.local

import java.text.Normalizer
import java.util.regex.Pattern

object TextNormalizer {

    private val diacriticsPattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")
    private val pathSeparatorPattern = Regex("[\\s_.\\-]+")
    // Tags such as (Official), [Live] or feat. that carry no search value, as whole words only, so
    // "Forever" or "Olive" keep their letters.
    private val metadataNoisePattern = Regex(
        "(?i)(\\s*[\\[(]?(?<![\\p{L}\\p{N}])(official|live|remix|acoustic|karaoke|mv|video|audio|hd|lyrics?|cover|version|ver\\.?|ft\\.?|feat\\.?|featuring)(?![\\p{L}\\p{N}])[\\])]?\\s*)+",
    )
    private val titleSplitPattern = Regex("[,;|\u2013\u2014\\-]+")
    private val tokenSplitPattern = Regex("\\s+")
    private val nonLetterDigitPattern = Regex("[^\\p{L}\\p{N}\\s]")

    /**
     * NFD splits a precomposed letter into its base letter plus combining marks, and the pattern
     * deletes the marks, so Nội becomes Noi. đ has no decomposition and stays as it is.
     */
    fun removeAccents(text: String): String {
        val normalized = Normalizer.normalize(text, Normalizer.Form.NFD)
        return diacriticsPattern.matcher(normalized).replaceAll("")
    }

    /**
     * Example: Hello (Official Video) becomes Hello. The repeated group eats the space, the
     * bracket, Official and a space, then Video with its closing bracket, and trim drops the space
     * left behind.
     */
    fun cleanMetadata(text: String): String =
        metadataNoisePattern.replace(text, " ")
            .replace(tokenSplitPattern, " ")
            .trim()

    fun normalizeForSearch(text: String): String =
        removeAccents(cleanMetadata(text)).lowercase()

    fun normalizeTitleForSearch(title: String): String =
        normalizeForSearch(title)

    /**
     * Example: My_Song-Name becomes mysongname, because runs of spaces, underscores, dots and
     * hyphens are removed entirely.
     */
    fun normalizeForPathMatch(text: String): String =
        removeAccents(cleanMetadata(text))
            .replace(pathSeparatorPattern, "")
            .lowercase()

    /**
     * Hyphens split too, so Sing-Along gives Sing and Along. distinct compares before any
     * lowercasing, so Love and love are both kept.
     */
    fun extractTitleSegments(title: String): List<String> =
        cleanMetadata(title)
            .split(titleSplitPattern)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

    fun buildTitleSegmentsNormalized(title: String): String {
        val segments = extractTitleSegments(title)
        // The joined segments can never contain |, because it is one of the split characters. When
        // the cleaned title has no segment, the whole title is normalized instead.
        if (segments.isEmpty()) return normalizeTitleForSearch(title)
        return segments.joinToString("|") { normalizeForSearch(it) }
    }

    fun buildSearchTokens(
        title: String,
        artist: String,
        album: String,
        fileName: String,
        folderName: String,
    ): String {
        // The linked set keeps first-seen order and drops repeats, so a word found in both the
        // title and the file name is stored once.
        val tokens = linkedSetOf<String>()

        tokenizeForSearch(title).forEach(tokens::add)
        tokenizeForSearch(artist).forEach(tokens::add)
        tokenizeForSearch(album).forEach(tokens::add)
        tokenizeForSearch(fileName).forEach(tokens::add)
        tokenizeForSearch(folderName).forEach(tokens::add)

        extractTitleSegments(title).forEach { segment ->
            tokenizeForSearch(segment).forEach(tokens::add)
        }

        return tokens.joinToString(" ")
    }

    /**
     * Words shorter than two characters are dropped, and so is the empty string a leading space
     * yields. Example: Em của ngày (Official MV) gives em, của, ngày.
     */
    fun tokenizeForSearch(text: String): List<String> =
        cleanMetadata(text)
            .lowercase()
            .replace(nonLetterDigitPattern, " ")
            .split(tokenSplitPattern)
            .filter { it.length >= 2 }
}
