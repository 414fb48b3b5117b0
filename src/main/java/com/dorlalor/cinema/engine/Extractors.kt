/*
 * Wraps several scraping extractors so that each runs on the IO dispatcher with this instance
 * passed in. It also holds the state they share: a drama cache of timestamped JSON objects keyed
 * by string, and a timestamped nonce. pickBestKissKhId scores search entries against the wanted
 * title, season, year and episode. For that scoring, cleanNorm supports whole-title comparison and
 * normTokens supports token overlap. getOtakudesuNonce reuses one nonce for ten minutes before
 * posting for a new one, and clearCaches resets both pieces of shared state.
 */
package com.dorlalor.cinema.engine

import com.dorlalor.cinema.core.model.StreamCandidate
import com.dorlalor.cinema.core.model.SubtitleTrack
import com.dorlalor.cinema.core.network.EnigmaHttpClient
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class Extractors(internal val http: EnigmaHttpClient) {

    // ───────────────────────    KissKH cache    ───────────────────────
    internal val kisskhDramaCache = ConcurrentHashMap<String, Pair<Long, JSONObject>>()

    /**
     * Clears both caches; the nonce gets timestamp 0 and an empty value, so the next
     * getOtakudesuNonce call always requests a fresh one.
     */
    fun clearCaches() {
        kisskhDramaCache.clear()
        cachedOtakuNonce = 0L to ""
    }

    /** Runs the MegaPlay extractor on the IO dispatcher. */
    suspend fun extractMegaplayAnime(ctx: MediaContext): Pair<List<StreamCandidate>, List<SubtitleTrack>> =
        withContext(Dispatchers.IO) { MegaplayAnimeSource(ctx, this@Extractors)() }

    /** Runs the kisskh extractor on the IO dispatcher. */
    suspend fun extractKissKH(ctx: MediaContext): Pair<List<StreamCandidate>, List<SubtitleTrack>> =
        withContext(Dispatchers.IO) { kisskhScraper(ctx) }

    /**
     * Turns every run of non a-z0-9 characters into a single space, so "Bleach (2004) Season 2!"
     * becomes "bleach"; a title written only in non-Latin letters normalises to an empty string.
     */
    private fun cleanNorm(s: String): String {
        return s.lowercase()
            .replace(Regex("\\(\\s*(?:19\\d{2}|20\\d{2}|dub|sub|season\\s*\\d+)\\s*\\)", RegexOption.IGNORE_CASE), " ")  // remove (YYYY) (Dub) (Sub) (Season N)
            .replace(Regex("\\bseason\\s*\\d+\\b", RegexOption.IGNORE_CASE), " ")
            .replace(Regex("[^a-z0-9]+"), " ")
            .trim()
    }

    /**
     * Returns the id of the highest-scoring entry, or null when no entry scores above 0. Entries
     * lacking an object or an id are skipped, as are dubbed entries for non-English originals and
     * weak title matches. A tie keeps the earlier entry because only a strictly greater score
     * replaces the best.
     */
    internal fun pickBestKissKhId(list: JSONArray, ctx: MediaContext): String? {
        val targetNorm = cleanNorm(ctx.title)
        val altNorm = cleanNorm(ctx.altTitle)
        val targetTokens = normTokens(ctx.title)
        val altTokens = normTokens(ctx.altTitle)
        var bestId: String? = null
        var bestScore = Int.MIN_VALUE
        val isEnglish = ctx.origLang.equals("en", ignoreCase = true)
        for (i in 0 until list.length()) {
            val item = list.optJSONObject(i) ?: continue
            val id = item.opt("id")?.toString() ?: continue
            val itemTitle = item.optString("title")
            val isDub = Regex("\\((?:dub|dubbed)\\)|\\b(?:english|eng)\\s+dub\\b", RegexOption.IGNORE_CASE).containsMatchIn(itemTitle)
            // Dubbed entries are only considered when the original language is "en".
            if (isDub && !isEnglish) continue
            val itemNorm = cleanNorm(itemTitle)
            val itemTokens = normTokens(itemTitle)
            // Share of the wanted title's tokens found in the entry title
            val jTarget = if (targetTokens.isNotEmpty()) {
                // For example, target tokens {attack, on, titan} with two of them present give
                // 2/3, about 0.67.
                targetTokens.count { it in itemTokens }.toFloat() / targetTokens.size.toFloat()
            } else 0f
            val jAlt = if (altTokens.isNotEmpty()) {
                altTokens.count { it in itemTokens }.toFloat() / altTokens.size.toFloat()
            } else 0f
            val jBest = maxOf(jTarget, jAlt)
            // ── Title gate: at least one significant token (len >= 4) must match ──
            val significantTokens = targetTokens.filter { it.length >= 4 }
            // A target made only of tokens shorter than four characters skips this gate.
            if (significantTokens.isNotEmpty() && significantTokens.none { it in itemTokens }) continue
            // ── Short titles are only accepted on a full token match ──
            if (targetTokens.size <= 2 && jTarget < 1f && (altTokens.isEmpty() || jAlt < 1f)) continue
            // Exact/close match gets huge boost
            var score = when {
                // Only award top score for FULL equality (exact title match)
                targetNorm.isNotBlank() && (itemNorm == targetNorm || (altNorm.isNotBlank() && itemNorm == altNorm)) -> 150
                // Prefix logic must match SUBSTANTIAL length
                targetNorm.length >= 6 && itemNorm.startsWith(targetNorm) -> 110
                // Otherwise use the token overlap, rejecting weak matches
                else -> if (jBest >= 0.75f) (jBest * 100f).toInt() else continue
            }
            // Penalty to push Dub candidates below Sub even when titles match perfectly
            if (isDub) score -= 80
            // ── Season detection ──
            // Detect season number from `Season N` / `Part N` / `Cour N`, `Nth Season`, `S2`, or a bare ordinal
            val seasonRegex = Regex("\\b(?:season|part|cour)\\s*(\\d+)\\b|\\b(\\d+)(?:nd|rd|th)\\s+season\\b|\\bS(\\d+)\\b", RegexOption.IGNORE_CASE)
            val seasonMatch = seasonRegex.find(itemTitle)
            val itemSeason = seasonMatch?.let {
                // Uses whichever alternative matched: the Season/Part/Cour number, the "Nth
                // season" number, or the "S" number.
                val raw = it.groupValues[1].ifBlank { it.groupValues[2] }.ifBlank { it.groupValues[3] }
                raw.toIntOrNull()
            } ?: run {
                // No usable season keyword → check for a bare ordinal like "Sword Art Online 2"
                if (ctx.season > 1) {
                    val bareNum = ctx.season.toString()
                    // Only the requested number is searched, bounded by spaces or string ends, so
                    // "Title 2" counts as season 2 but "Title 2:" does not.
                    if (Regex("(?:^|\\s)$bareNum(?:$|\\s)").containsMatchIn(itemTitle)) ctx.season else null
                } else null
            }
            // Example: with season 2 wanted, an exact-title season-2 entry scores 150 + 80 = 230,
            // while the same title with no season marker scores 150 - 60 = 90.
            if (ctx.season > 1) {
                // User wants a specific season (2+) → strongly prefer matching entries, strongly reject mismatched
                if (itemSeason == null || itemSeason != ctx.season) score -= 60
                else score += 80
            } else {
                // User wants season 1 (or unknown) → heavily penalize season 2+ entries
                if (itemSeason != null && itemSeason >= 2) score -= 120
                else score += 20   // slight bonus for season 1 / no season marker
            }
            // Year validation: years in the entry title must be within one year of the wanted one
            val searchYear = ctx.year.trim().take(4).toIntOrNull()
            // Only the first four characters of ctx.year are used; entries with no year in their
            // title are neither rewarded nor penalised.
            if (searchYear != null) {
                val itemYears = Regex("\\b(19\\d{2}|20\\d{2})\\b").findAll(itemTitle)
                    .mapNotNull { it.groupValues[1].toIntOrNull() }
                    .toList()
                if (itemYears.isNotEmpty()) {
                    val yearMatch = itemYears.any { Math.abs(it - searchYear) <= 1 }
                    // Example: searching 2019, a title containing 2020 gains 40, while one
                    // containing only 2015 loses 100.
                    if (yearMatch) score += 40 else score -= 100
                }
            }
            // Small bonus when the entry has at least the requested episode
            val episodes = item.optInt("episodesCount", 0)
            // A missing episodesCount counts as 0, which still earns the bonus when ctx.ep is 0 or
            // less.
            if (episodes >= ctx.ep) score += 10
            if (score > bestScore) {
                bestScore = score
                bestId = id
            }
        }
        // A candidate needs a net positive score. For example, a 0.75 overlap (75) plus a season
        // mismatch (-60) and a wrong year (-100) is rejected.
        return if (bestScore > 0) bestId else null
    }

    /** Runs the Otakudesu extractor on the IO dispatcher. */
    suspend fun extractOtakudesuDirect(ctx: MediaContext): Pair<List<StreamCandidate>, List<SubtitleTrack>> =
        withContext(Dispatchers.IO) { OtakudesuDirectLookup(ctx, this@Extractors).extract() }

    /**
     * Unlike cleanNorm, this keeps letters and digits of any script and leaves season and year
     * words in place; one-character tokens are dropped and duplicates collapse.
     */
    internal fun normTokens(s: String): Set<String> =
        s.lowercase()
            .replace(Regex("[^\\p{L}\\p{Nd}\\s]"), " ")
            .split(Regex("\\s+"))
            .filter { it.length >= 2 }
            .toSet()

    /**
     * Protocol-relative URLs gain an https scheme; all other URLs are only trimmed.
     */
    internal fun normalizeUrl(u: String): String =
        if (u.trim().startsWith("//")) "https:" + u.trim() else u.trim()

    /**
     * Form-encodes the string as UTF-8, so spaces become "+".
     */
    internal fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    // ───────────────────────    Otakudesu nonce    ───────────────────────
    // The nonce is cached for 10 minutes.

    @Volatile private var cachedOtakuNonce: Pair<Long, String> = 0L to ""

    internal suspend fun getOtakudesuNonce(referer: String): String {
        val now = System.currentTimeMillis()
        // The cached value is reused only when it is non-blank and younger than 600,000 ms.
        if (cachedOtakuNonce.second.isNotBlank() && (now - cachedOtakuNonce.first) < 10 * 60 * 1000L) {
            return cachedOtakuNonce.second
        }
        // Any request failure returns an empty string and leaves the cache untouched.
        val res = runCatching {
            http.smartRequest(
                "https://otakudesu.blog/wp-admin/admin-ajax.php",
                method = "POST",
                headers = mapOf("Referer" to referer),
                body = "action=aa1208d27f29ca340c92c66d1926f13f",
                contentType = "application/x-www-form-urlencoded",
                timeoutMs = 4_500L,
            ).text()
        }.getOrNull() ?: return ""
        // The nonce is the "data" field of the JSON reply; a non-JSON reply yields an empty
        // string.
        val nonce = runCatching { JSONObject(res).optString("data") }.getOrNull().orEmpty()
        // Blank nonces are never cached, so the next call tries the request again.
        if (nonce.isNotBlank()) cachedOtakuNonce = now to nonce
        return nonce
    }

    /**
     * Runs the torrentio extractor on the IO dispatcher, like the other extract functions.
     */
    suspend fun extractTorrentio(ctx: MediaContext): Pair<List<StreamCandidate>, List<SubtitleTrack>> =
        withContext(Dispatchers.IO) {
            torrentio(ctx)
        }

}
