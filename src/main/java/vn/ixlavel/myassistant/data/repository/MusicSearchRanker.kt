/*
 * Ranks in-memory song entities against a search query by scoring their normalized metadata
 * strings. similarity turns levenshteinDistance into a 0..1 ratio, and matchScore folds exact,
 * prefix, containment and fuzzy checks of the whole query and its tokens into one integer. rank
 * applies matchScore to the fields chosen by SearchField, then adds bonuses for token coverage,
 * play count, recency and multi-field hits. It logs the top entries, drops songs below a minimum
 * score or a token coverage gate, and sorts the rest with tie-breakers. All working state is local
 * to each call.
 */
package vn.ixlavel.myassistant.data.repository

import kotlin.jvm.internal.Ref
import kotlin.math.max
import vn.ixlavel.myassistant.MusicSearchLog
import vn.ixlavel.myassistant.data.local.TextNormalizer
import vn.ixlavel.myassistant.data.local.entity.SongEntity

/**
 * Score + rank song candidate theo query tìm kiếm (scan metadata in-memory).
 */
internal object MusicSearchRanker {
    /** Khoảng cách Levenshtein normalized [0..1]. 1 = giống nhau. */
    fun similarity(first: String, second: String): Float {
        // Empty input scores zero here, even when both strings are empty.
        if (first.isEmpty() || second.isEmpty()) return 0f
        val maxLen = maxOf(first.length, second.length)
        if (maxLen == 0) return 1f
        if (first == second) return 1f
        val distance = levenshteinDistance(first, second)
        // Example: "abc" vs "abd" has distance 1 and maxLen 3, giving about 0.67.
        return 1f - (distance.toFloat() / maxLen.toFloat())
    }

    fun levenshteinDistance(first: String, second: String): Int {
        if (first == second) return 0
        if (first.isEmpty()) return second.length
        if (second.isEmpty()) return first.length
        // A single reused row: after row i, dp[j] is the edit distance between the first i chars
        // of first and the first j chars of second. Row 0 is j insertions.
        val dp = IntArray(second.length + 1) { it }
        for (i in 1..first.length) {
            dp[0] = i
            // prevDiag carries the previous row's dp[j-1] before it is overwritten; for j = 1 that
            // is the old dp[0], which was i - 1.
            var prevDiag = i - 1
            for (j in 1..second.length) {
                val temp = dp[j]
                val cost = if (first[i - 1] == second[j - 1]) 0 else 1
                // These are deletion, insertion and substitution (or a free match), in that order.
                dp[j] = minOf(dp[j] + 1, dp[j - 1] + 1, prevDiag + cost)
                prevDiag = temp
            }
        }
        // Example: "kitten" vs "sitting" ends with 3.
        return dp[second.length]
    }

    fun matchScore(
        candidate: String,
        query: String,
        queryTokens: List<String>,
    ): Int {
        if (candidate.isBlank() || query.isBlank()) return 0
        var score = 0

        // Every check only raises score through max, so the result is the best tier reached, not a
        // sum.
        if (candidate == query) score = max(score, 1000)
        if (candidate.startsWith(query)) score = max(score, 700)
        // The length floor stops one- or two-character candidates from scoring just by being a
        // prefix or part of the query.
        if (query.startsWith(candidate) && candidate.length >= 3) score = max(score, 550)
        if (candidate.contains(query)) score = max(score, 450)
        if (query.contains(candidate) && candidate.length >= 3) score = max(score, 350)

        val fuzzyWhole = similarity(candidate, query)
        // Example: similarity 0.8 gives 224; below 0.72 the fuzzy path adds nothing.
        if (fuzzyWhole >= 0.72f) {
            score = max(score, (fuzzyWhole * 280).toInt())
        }

        for (token in queryTokens) {
            // Single-character tokens are ignored.
            if (token.length < 2) continue
            if (candidate == token) {
                score = max(score, 500)
            } else if (candidate.startsWith(token)) {
                score = max(score, 380)
            } else if (candidate.contains(token)) {
                score = max(score, 280)
            } else {
                val fuzzyToken = similarity(candidate, token)
                if (fuzzyToken >= 0.72f) {
                    score = max(score, (fuzzyToken * 220).toInt())
                }
            }
        }
        return score
    }

    /**
     * Field-aware scoring: chấm điểm theo [field], lọc theo MIN_SCORE + token coverage rồi sắp xếp.
     */
    fun rank(
        entities: List<SongEntity>,
        query: String,
        field: SearchField,
    ): List<SongEntity> {
        if (entities.isEmpty()) return emptyList()
        val cleaned = TextNormalizer.cleanMetadata(query)
        val normalizedQuery = TextNormalizer.normalizeForSearch(cleaned)
        val queryTokens = TextNormalizer.tokenizeForSearch(cleaned)
        if (normalizedQuery.isBlank() && queryTokens.isEmpty()) return emptyList()

        fun scoreField(
            candidate: String,
            fieldWeight: Int,
            bonus: Int = 0,
            distinctCounter: Ref.IntRef,
        ): Int {
            // Example: raw 700 with weight 130 and bonus 40 gives 910 + 40 = 950. Each scoring
            // call with raw > 0 bumps the shared counter, including each title segment.
            val raw = matchScore(candidate, normalizedQuery, queryTokens)
            if (raw > 0) distinctCounter.element++
            return (raw * fieldWeight / 100) + if (raw > 0) bonus else 0
        }

        val ranked = entities.map { song ->
            val distinctHits = Ref.IntRef()
            val baseScore = when (field) {
                // A single-field search uses weight 100 and no bonus.
                SearchField.ARTIST -> scoreField(song.artistNormalized, 100, distinctCounter = distinctHits)
                SearchField.ALBUM -> scoreField(song.albumNormalized, 100, distinctCounter = distinctHits)
                SearchField.ALL -> {
                    var s = 0
                    s += scoreField(song.albumNormalized, 130, bonus = 40, distinctCounter = distinctHits)
                    s += scoreField(song.artistNormalized, 115, bonus = 30, distinctCounter = distinctHits)
                    s += scoreField(song.titleNormalized, 100, bonus = 20, distinctCounter = distinctHits)
                    s += scoreField(song.titleCleanNormalized, 95, bonus = 10, distinctCounter = distinctHits)
                    // Each non-blank '|' segment is scored and halved, and the results are summed,
                    // so several matching segments add up.
                    song.titleSegmentsNormalized.split('|').filter { it.isNotBlank() }.forEach { seg ->
                        s += scoreField(seg, 85, bonus = 5, distinctCounter = distinctHits) / 2
                    }
                    s
                }
                SearchField.TITLE -> {
                    var s = 0
                    s += scoreField(song.titleNormalized, 100, distinctCounter = distinctHits)
                    s += scoreField(song.titleCleanNormalized, 95, distinctCounter = distinctHits)
                    song.titleSegmentsNormalized.split('|').filter { it.isNotBlank() }.forEach { seg ->
                        s += scoreField(seg, 90, distinctCounter = distinctHits) / 2
                    }
                    s
                }
            }
            // fileName/folder peripheral — chỉ tính nửa điểm
            val peripheral = listOf(song.fileNameNormalized, song.folderNameNormalized).maxOf { raw ->
                matchScore(raw, normalizedQuery, emptyList()) / 2
            }
            var total = baseScore + peripheral
            // Only for multi-token queries. Substring checks on searchTokens give 320 when every
            // token hits, or 70 per hit from two hits (3 tokens with 2 hits gives 140).
            if (song.searchTokens.isNotBlank() && queryTokens.size >= 2) {
                val tokenHits = queryTokens.count { qt ->
                    qt.length >= 2 && song.searchTokens.contains(qt)
                }
                total += when {
                    tokenHits >= queryTokens.size -> 320
                    tokenHits >= 2 -> tokenHits * 70
                    else -> 0
                }
            }
            // Play bonus caps at 80 after 10 plays. Recency uses whole days: 70 if played today,
            // down to 0 at 14 days.
            val play = minOf(song.playCount * 8, 80)
            var recency = 0
            if (song.lastPlayedAt > 0) {
                val days = (System.currentTimeMillis() - song.lastPlayedAt) / (1000 * 60 * 60 * 24)
                if (days <= 14) recency = ((14 - days) * 5).toInt()
            }
            total += play + recency
            // Two or more scoring fields earn a flat 80.
            if (distinctHits.element >= 2) total += 80
            song to total
        }.sortedByDescending { it.second }

        // Diagnostic top 15.
        val logTop = ranked.take(15).map { (song, score) ->
            "title=\"${song.title}\" artist=\"${song.artist}\"" to score
        }
        // Logs the 15 highest scores before any filtering.
        MusicSearchLog.logRanking(null, logTop)

        // Threshold + gate token coverage (≥2 token / multi-field) — tránh 1 token markup album/title.
        val MIN_SCORE = 120
        val aboveGate = ranked.filter { (song, score) ->
            if (score < MIN_SCORE) return@filter false
            // Single-token queries need only the minimum score.
            if (queryTokens.size < 2) return@filter true
            // Queries of 4+ chars pass if a field holds the whole query or is a part of it at
            // least half its length (for example 5 chars of a 10-char query).
            if (normalizedQuery.length >= 4) {
                val fields = listOf(
                    song.titleNormalized,
                    song.titleCleanNormalized,
                    song.artistNormalized,
                    song.albumNormalized,
                    song.titleSegmentsNormalized.replace('|', ' '),
                    song.fileNameNormalized,
                    song.folderNameNormalized,
                )
                // Một field chứa nguyên query, hoặc là phần đủ dài của query
                val fieldMatch = fields.any { f ->
                    f.isNotBlank() && (f.contains(normalizedQuery) ||
                        normalizedQuery.contains(f) && f.length >= normalizedQuery.length / 2)
                }
                if (fieldMatch) return@filter true
            }
            val matchedTokens = queryTokens.count { qt ->
                qt.length >= 2 && song.searchTokens.contains(qt)
            }
            // && binds tighter than ||. The required count is max(2, (2n+2)/3): n=3 needs 2, n=4
            // needs 3, n=6 needs 4. Otherwise a score of at least 500 passes with at most one
            // token missing.
            val coveragePass = matchedTokens >= maxOf(2, (queryTokens.size * 2 + 2) / 3) ||
                score >= 500 && matchedTokens >= queryTokens.size - 1
            coveragePass
        }
        // Logs only when candidates existed but none passed.
        if (aboveGate.isEmpty() && ranked.isNotEmpty()) {
            MusicSearchLog.logRanking(
                "no results above MIN_SCORE=$MIN_SCORE (${ranked.size} candidates)",
                emptyList(),
            )
        }
        // Ties on score fall back to later lastPlayedAt, then higher playCount.
        return aboveGate
            .sortedWith(compareByDescending<Pair<SongEntity, Int>> { it.second }
                .thenByDescending { it.first.lastPlayedAt }
                .thenByDescending { it.first.playCount })
            .map { it.first }
    }
}
