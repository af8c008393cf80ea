/*
 * Turns a spoken query into a search mode, an optional search term and an online flag, and builds
 * the spoken feedback text from that result. `parse` moves a leading online keyword to the end,
 * strips fillers and punctuation, and cuts off a trailing online keyword. It then tries exact
 * random phrases, then the longest matching command prefix, and finally falls back to a general
 * search over the whole text. The speak-text builders parse the raw query again and take the
 * subject from `extractSearchKeyword`. Each builder also has a Context-free overload that returns
 * fixed Vietnamese text instead of string resources.
 */
package vn.ixlavel.myassistant

import android.content.Context
import vn.ixlavel.myassistant.data.local.TextNormalizer
import java.util.Locale

/**
 * Phân tích lệnh thoại sang [ParsedVoiceCommand] theo [KeywordConfig].
 */
object VoiceCommandParser {

    /**
     * Fillers are removed only from the start of the text. "dạ nghe" is listed before "dạ" so the
     * two-word filler is dropped whole; otherwise "dạ" would go first and leave "nghe" at the
     * front.
     */
    private val DEFAULT_VI_FILLERS = listOf(
        "dạ nghe", "trợ lý", "dạ", "ơi", "này", "em ơi", "à"
    )

    /**
     * Needs a space and at least one character after the keyword, so a keyword already at the end
     * is left alone. For example, "youtube em của ngày hôm qua" gives group 1 "youtube" and group
     * 2 "em của ngày hôm qua".
     */
    private val ONLINE_KEYWORD_ORDER_REGEX =
        Regex("(trực tuyến|online|youtube|mạng|streaming)\\s(.+)$")

    /**
     * Built-in patterns are always merged into `allCommandPatterns`, so prefix stripping still
     * recognises them when the config leaves them out.
     */
    private val BUILTIN_COMMAND_PATTERNS = buildList {
        val defaults = KeywordDefaults.commands
        addAll(defaults.song)
        addAll(defaults.album)
        addAll(defaults.artist)
        addAll(defaults.general)
        addAll(defaults.random)
    }

    /**
     * The SONG label is "bài hát" only when the matched command contains "bài hát" or "song";
     * every other song command gets "bài". For example, command "mở bài hát" with term "x" gives
     * "bài hát x". RANDOM returns the term with no label.
     */
    private fun subjectLabelForMode(
        mode: VoiceSearchMode,
        matchedCommand: String?,
        term: String
    ): String {
        val cmd = matchedCommand?.lowercase().orEmpty()
        return when (mode) {
            VoiceSearchMode.SONG -> when {
                cmd.contains("bài hát") || cmd.contains("song") -> "bài hát $term"
                cmd.contains("bài") || cmd.contains("track") -> "bài $term"
                else -> "bài $term"
            }
            VoiceSearchMode.ALBUM -> "album $term"
            VoiceSearchMode.ARTIST -> "nhạc $term"
            VoiceSearchMode.GENERAL -> "nhạc $term"
            VoiceSearchMode.RANDOM -> term
        }
    }

    /**
     * Makes the same song-label choice as the overload above, but uses string resources, with
     * ARTIST and GENERAL sharing one resource.
     */
    private fun subjectLabelForMode(
        context: Context,
        mode: VoiceSearchMode,
        matchedCommand: String?,
        term: String
    ): String {
        val cmd = matchedCommand?.lowercase().orEmpty()
        return when (mode) {
            VoiceSearchMode.SONG ->
                if (cmd.contains("bài hát") || cmd.contains("song")) {
                    context.getString(R.string.voice_subject_song_full, term)
                } else {
                    context.getString(R.string.voice_subject_song, term)
                }
            VoiceSearchMode.ALBUM -> context.getString(R.string.voice_subject_album, term)
            VoiceSearchMode.ARTIST, VoiceSearchMode.GENERAL ->
                context.getString(R.string.voice_subject_music, term)
            VoiceSearchMode.RANDOM -> term
        }
    }

    private fun buildSearchSubject(
        parsed: ParsedVoiceCommand,
        config: KeywordConfig
    ): String? = buildSearchSubject(null, parsed, config)

    /**
     * Uses the raw query when it is not blank, otherwise the search term. Returns null when no
     * keyword can be found, so callers fall back to generic text. The mode and matched command
     * come from parsing that same raw text, so the label matches the keyword it wraps.
     */
    private fun buildSearchSubject(
        context: Context?,
        parsed: ParsedVoiceCommand,
        config: KeywordConfig
    ): String? {
        val raw = parsed.rawQuery.ifBlank { parsed.searchTerm ?: "" }
        var keyword = extractSearchKeyword(raw, config)
        if (keyword.isBlank()) {
            keyword = parsed.searchTerm?.trim().orEmpty()
        }
        if (keyword.isBlank()) return null
        val normalized = if (raw.isNotBlank()) parse(raw, config) else parsed
        if (context != null) {
            return subjectLabelForMode(
                context,
                normalized.mode,
                normalized.matchedCommand,
                keyword
            )
        }
        return subjectLabelForMode(
            normalized.mode,
            normalized.matchedCommand,
            keyword
        )
    }

    fun buildNotFoundSpeakText(
        parsed: ParsedVoiceCommand,
        config: KeywordConfig
    ): String? = buildNotFoundSpeakText(null, parsed, config)

    /**
     * A null result means there is no subject to name, and the caller gets no not-found sentence
     * at all.
     */
    fun buildNotFoundSpeakText(
        context: Context?,
        parsed: ParsedVoiceCommand,
        config: KeywordConfig
    ): String? {
        val subject = buildSearchSubject(context, parsed, config) ?: return null
        return context?.getString(R.string.voice_not_found, subject) ?: "Không tìm thấy $subject"
    }

    fun buildPlayingSpeakText(
        parsed: ParsedVoiceCommand,
        config: KeywordConfig
    ): String = buildPlayingSpeakText(null, parsed, config)

    fun buildPlayingSpeakText(
        context: Context?,
        parsed: ParsedVoiceCommand,
        config: KeywordConfig
    ): String {
        // A random request with no term gets the generic sentence straight away, because a RANDOM
        // subject would be only the bare keyword.
        if (parsed.mode == VoiceSearchMode.RANDOM && parsed.searchTerm.isNullOrBlank()) {
            return context?.getString(R.string.voice_now_playing_music) ?: "Đang phát nhạc"
        }
        val subject = buildSearchSubject(context, parsed, config)
        if (!subject.isNullOrBlank()) {
            return context?.getString(R.string.voice_now_playing, subject) ?: "Đang phát $subject"
        }
        // Reached when no subject can be built, for example when both the raw query and the search
        // term are blank.
        return context?.getString(R.string.voice_now_playing_default) ?: "Đang phát"
    }

    /**
     * Sorted longest first so a longer command wins over a shorter one that starts it. `distinct`
     * drops patterns that appear in both the built-in and the config lists.
     */
    private fun allCommandPatterns(config: KeywordConfig): List<String> =
        (BUILTIN_COMMAND_PATTERNS + buildList {
            addAll(config.commands.song)
            addAll(config.commands.album)
            addAll(config.commands.artist)
            addAll(config.commands.general)
            addAll(config.commands.random)
        }).distinct().sortedByDescending { it.length }

    /**
     * Accents and case are folded so a pattern matches speech recognised with or without
     * diacritics.
     */
    private fun asciiFold(text: String): String =
        TextNormalizer.removeAccents(text).lowercase(Locale.getDefault())

    /**
     * Drops words from the unfolded text, so the remaining words keep their accents.
     */
    private fun dropLeadingWords(text: String, wordCount: Int): String =
        text.split(Regex("\\s+")).drop(wordCount).joinToString(" ").trim()

    private fun stripCommandPrefixes(text: String, config: KeywordConfig): String {
        var remaining = normalizeCommandText(text)
        if (remaining.isBlank()) return remaining
        val patterns = allCommandPatterns(config).sortedByDescending { it.length }

        // Lặp lại cho đến khi không còn tiền tố lệnh nào khớp
        while (true) {
            // Each pass removes at most one prefix and then starts again on the shorter text. The
            // loop ends on the first pass where nothing matches.
            val foldedRemaining = asciiFold(remaining)
            var changed = false
            for (pattern in patterns) {
                val foldedPattern = asciiFold(normalizeCommandText(pattern))
                if (foldedPattern.isBlank()) continue
                when {
                    // If the whole text equals a command, nothing is left to search for.
                    foldedRemaining == foldedPattern -> {
                        remaining = ""
                        changed = true
                        break
                    }
                    // The trailing space means a pattern must end on a word boundary. The same
                    // number of words is dropped from the original text, which relies on
                    // whitespace already being collapsed to single spaces.
                    foldedRemaining.startsWith("$foldedPattern ") -> {
                        val wordCount = pattern.split(" ").size
                        remaining = dropLeadingWords(remaining, wordCount)
                        changed = true
                        break
                    }
                }
            }
            if (!changed) break
        }
        return remaining.trim()
    }

    /**
     * Returns the term from `parse` when a command prefix matched. Otherwise it strips every
     * command prefix it can find, and if that leaves nothing it returns the general term from
     * `parse`.
     */
    fun extractSearchKeyword(query: String, config: KeywordConfig): String {
        val parsed = parse(query, config)
        if (!parsed.searchTerm.isNullOrBlank() && parsed.matchedCommand != null) {
            return parsed.searchTerm!!.trim()
        }
        val stripped = stripCommandPrefixes(normalizeCommandText(query), config)
        if (stripped.isNotBlank()) return stripped
        return parsed.searchTerm?.trim().orEmpty()
    }

    /**
     * Example: "Dạ, trợ lý ơi mở nhạc" is lowercased and loses its comma. The first pass removes
     * "dạ", the next pass removes "trợ lý", then "ơi" is removed, and the result is "mở nhạc".
     * Fillers at the end of the text are kept.
     */
    fun normalizeCommandText(query: String, fillers: List<String> = DEFAULT_VI_FILLERS): String {
        var text = query.trim().lowercase(Locale.getDefault())
        text = text.replace(Regex("[,.!?;:\"'…]+"), "")
        text = text.replace(Regex("\\s+"), " ").trim()
        var changed = true
        while (changed) {
            changed = false
            for (f in fillers) {
                when {
                    text == f -> {
                        text = ""
                        changed = true
                    }
                    text.startsWith("$f ") -> {
                        text = text.removePrefix("$f ").trim()
                        changed = true
                    }
                }
            }
        }
        return text
    }

    fun normalizeOnlineKeywordOrder(query: String): String {
        val match = ONLINE_KEYWORD_ORDER_REGEX.find(query) ?: return query.trim()
        val keyword = match.groupValues[1]
        val rest = match.groupValues[2]
        // Keeps any text before the match, then appends the rest and then the keyword. The example
        // above becomes "em của ngày hôm qua youtube".
        return "${query.removeSuffix("$keyword $rest")} $rest $keyword".trim()
    }

    /** Từ khóa tìm trực tuyến (bỏ từ đệm, lệnh thoại, từ khóa online). */
    fun onlineSearchQuery(parsed: ParsedVoiceCommand, config: KeywordConfig): String {
        // A term already found by `parse` takes priority over rebuilding one from the raw query.
        val term = parsed.searchTerm?.trim()
        if (!term.isNullOrEmpty()) return term

        val normalized = normalizeOnlineKeywordOrder(parsed.rawQuery)
        val withoutOnline = stripOnlineSuffix(normalized, config)
        val stripped = stripCommandPrefixes(withoutOnline, config)
        // If stripping commands leaves nothing, the text with only the online suffix removed is
        // returned, so the query is not empty.
        if (stripped.isNotBlank()) return stripped
        return withoutOnline
    }

    fun parse(query: String, config: KeywordConfig): ParsedVoiceCommand {
        // Putting online keywords at the end lets the suffix check below catch them.
        val raw = normalizeOnlineKeywordOrder(query)
        var normalized = normalizeCommandText(raw)
        var onlineHint = false

        // Longest keyword first; `endsWith` has no word boundary, and only one keyword is removed.
        for (kw in config.keywords.online.sortedByDescending { it.length }) {
            if (normalized.endsWith(kw)) {
                normalized = normalized.removeSuffix(kw).trim()
                onlineHint = true
                break
            }
        }

        val cmd = config.commands

        // Exact random phrases are checked before any prefix, so they never become a search term.
        if (cmd.random.isNotEmpty()) {
            for (t in cmd.random) {
                if (normalized == t) {
                    return ParsedVoiceCommand(
                        mode = VoiceSearchMode.RANDOM,
                        searchTerm = null,
                        online = onlineHint,
                        rawQuery = query
                    )
                }
            }
        }

        // Prefixes from all modes are tried longest first. The sort keeps list order for equal
        // lengths, so song is tried before album, artist and general.
        val ordered = buildList {
            cmd.song.forEach { add(VoiceSearchMode.SONG to it) }
            cmd.album.forEach { add(VoiceSearchMode.ALBUM to it) }
            cmd.artist.forEach { add(VoiceSearchMode.ARTIST to it) }
            cmd.general.forEach { add(VoiceSearchMode.GENERAL to it) }
        }.sortedByDescending { it.second.length }

        for ((mode, prefix) in ordered) {
            if (normalized.startsWith(prefix)) {
                // The remainder is normalised again so its leading space and any fillers after the
                // command are removed.
                val afterRaw = normalized.removePrefix(prefix)
                val after = normalizeCommandText(afterRaw)
                // A general command with nothing after it, or a random phrase, means random play.
                // Any other bare command falls through, so a shorter prefix can still match and
                // take the rest as the term.
                if (after.isEmpty()) {
                    val useRandom = mode == VoiceSearchMode.GENERAL ||
                        (cmd.random.isNotEmpty() && normalized in cmd.random)
                    if (useRandom) {
                        return ParsedVoiceCommand(
                            mode = VoiceSearchMode.RANDOM,
                            searchTerm = null,
                            online = onlineHint,
                            rawQuery = query
                        )
                    }
                    continue
                }
                return ParsedVoiceCommand(
                    mode = mode,
                    searchTerm = after,
                    online = onlineHint,
                    rawQuery = query,
                    matchedCommand = prefix
                )
            }
        }

        if (cmd.random.isNotEmpty() && normalized in cmd.random) {
            return ParsedVoiceCommand(
                mode = VoiceSearchMode.RANDOM,
                searchTerm = null,
                online = onlineHint,
                rawQuery = query,
                matchedCommand = normalized
            )
        }

        // Nothing matched, so the whole normalised text becomes a general search, with a null term
        // when the text is blank.
        return ParsedVoiceCommand(
            mode = VoiceSearchMode.GENERAL,
            searchTerm = normalized.ifBlank { null },
            online = onlineHint,
            rawQuery = query
        )
    }

    fun playingSubject(
        context: Context,
        parsed: ParsedVoiceCommand,
        config: KeywordConfig
    ): String {
        // Builds the full sentence and then removes the localised prefix, so this works only when
        // `voice_now_playing` starts with `voice_now_playing_prefix`.
        val full = buildPlayingSpeakText(context, parsed, config)
        val prefix = context.getString(R.string.voice_now_playing_prefix)
        var subject = full.removePrefix(prefix).trim()
        if (subject.isBlank()) {
            subject = context.getString(R.string.voice_subject_music_default)
        }
        return subject
    }

    fun stripOnlineSuffix(query: String, config: KeywordConfig): String {
        var text = query.trim()
        // Matching uses a lowercased copy, but the cut is made on the original text, so the
        // returned query keeps its casing.
        val lower = text.lowercase(Locale.getDefault())
        for (kw in config.keywords.online.sortedByDescending { it.length }) {
            if (lower.endsWith(kw)) {
                text = text.substring(0, text.length - kw.length).trim()
                break
            }
        }
        return text
    }

    fun toMediaInfo(parsed: ParsedVoiceCommand): MediaInfo {
        val searchTerm = parsed.searchTerm
        // The term goes into the first constructor slot for SONG and GENERAL, the second for
        // ARTIST and the third for ALBUM. RANDOM passes no term.
        return when (parsed.mode) {
            VoiceSearchMode.SONG -> MediaInfo(searchTerm, null, null)
            VoiceSearchMode.ALBUM -> MediaInfo(null, null, searchTerm)
            VoiceSearchMode.ARTIST -> MediaInfo(null, searchTerm, null)
            VoiceSearchMode.GENERAL -> MediaInfo(searchTerm, null, null)
            VoiceSearchMode.RANDOM -> MediaInfo(null, null, null)
        }
    }
}
