/*
 * Looks up the requested anime episode on otakudesu and turns its episode page into stream
 * candidates; it never returns subtitles. The search runs once for each distinct non-blank title.
 * Result links are narrowed by token overlap and then by season, and the first title that yields a
 * match chooses the series page. The episode link is then picked from that series page's list, and
 * the episode page is handed to collectOtakudesuDirectStreams, which fills a shared candidate list. A
 * failed search moves on to the next title; any other missing page, any missing match or any
 * exception ends in an empty pair.
 */
package com.dorlalor.cinema.engine

import com.dorlalor.cinema.core.model.StreamCandidate
import com.dorlalor.cinema.core.model.SubtitleTrack
import kotlin.text.RegexOption
import kotlinx.coroutines.coroutineScope
import org.jsoup.Jsoup

internal class OtakudesuDirectLookup(
    private val ctx: MediaContext,
    private val extractors: Extractors
) {
    suspend fun extract(): Pair<List<StreamCandidate>, List<SubtitleTrack>> {
        // Anything that is not anime, or has no title to search with, returns an empty result
        // before any request is made.
        if (!ctx.isAnime || ctx.title.isBlank()) return emptyList<StreamCandidate>() to emptyList()
        return try {
            // The main title comes before the alternate title, so a match on the main title is
            // used even if the alternate title would also match.
            val titles = (listOf(ctx.title, ctx.altTitle).filter { it.isNotBlank() }).distinct()
            
            var infoUrl: String? = null
            
            for (searchTitle in titles) {
                // A failed search moves on to the next title.
                val html = runCatching { extractors.http.getText("https://otakudesu.blog/?s=${extractors.enc(searchTitle)}&post_type=anime", timeoutMs = 5500) }.getOrNull() ?: continue
                val doc = Jsoup.parse(html)
                val anchors = doc.select(".chivsrc li h2 a").filter { 
                    val href = it.attr("href").lowercase()
                    val txt = it.text().lowercase()
                    // Only series pages are kept: links outside /anime/ are dropped, and so are
                    // batch pages, whether the batch shows in the link or in the text.
                    href.contains("/anime/") && !href.contains("/batch/") && !txt.contains("batch")
                }
                
                if (anchors.isEmpty()) continue
                
                val searchTokens = extractors.normTokens(searchTitle)
                val season = ctx.season.coerceAtLeast(1)
                // ratio is the share of search tokens found in the result title, and reverse is
                // the share of result tokens covered by the search. With 4 search tokens, 8 result
                // tokens and 3 shared, ratio is 0.75 and reverse is 0.375, which passes both
                // thresholds.
                var foundItems = anchors.map { a ->
                    val raw = a.text()
                    val itemTokens = extractors.normTokens(raw)
                    val overlap = searchTokens.count { itemTokens.contains(it) }
                    val ratio = if (searchTokens.isEmpty()) 0.0 else overlap.toDouble() / searchTokens.size
                    val reverse = if (itemTokens.isEmpty()) 0.0 else overlap.toDouble() / itemTokens.size
                    
                    Triple(a, ratio, reverse)
                }
                
                // Short queries (two tokens or fewer) must be matched completely
                foundItems = foundItems.filter { 
                    (searchTokens.size > 2 || it.second >= 1.0) && it.second >= 0.75 && it.third >= 0.35
                }
                
                // Keep only entries whose season number (explicit or a bare trailing number) matches the requested one
                foundItems = foundItems.filter {
                    val raw = it.first.text()
                    val seasonMatch = Regex(
                        "\\b(?:season|part|cour)\\s*(\\d+)\\b|\\b(\\d+)(?:nd|rd|th)\\s+season\\b|\\bS(\\d+)\\b",
                        RegexOption.IGNORE_CASE
                    ).find(raw)
                    // A lone trailing number counts as a season only for seasons above 1, and only
                    // when the search title lacks that number itself, so it is not confused with
                    // numbers already in the name.
                    val bareSeason = if (season > 1 &&
                        !searchTitle.contains(season.toString()) &&
                        Regex("(?:^|\\s)$season(?:\\s|$)").containsMatchIn(raw)
                    ) season else null
                    // Group 1 covers "Season 2", group 2 covers "2nd Season" and group 3 covers
                    // "S2". With none of them and no bare number, the result counts as season 1.
                    val itemSeason = seasonMatch?.let { m ->
                        m.groupValues[1].ifBlank { m.groupValues[2] }.ifBlank { m.groupValues[3] }.toIntOrNull()
                    } ?: bareSeason ?: 1
                    (season <= 1 || itemSeason == season) && (season != 1 || itemSeason <= 1)
                }

                // Among the survivors, the link with the highest search coverage wins, and the
                // loop stops at the first title that produced one.
                val best = foundItems.maxByOrNull { it.second }
                if (best != null) {
                    infoUrl = best.first.attr("href")
                    break
                }
            }
            if (infoUrl.isNullOrBlank()) return emptyList<StreamCandidate>() to emptyList()

            val infoHtml = extractors.http.getText(infoUrl, timeoutMs = 5500) ?: return emptyList<StreamCandidate>() to emptyList()
            val infoDoc = Jsoup.parse(infoHtml)
            // Leading zeros are allowed, so episode 3 matches "Episode 03". The word boundary
            // keeps episode 1 from matching "Episode 12".
            val epRegex = Regex("(?:Episode|Eps?)\\s*0*${ctx.ep}\\b", RegexOption.IGNORE_CASE)
            // The slug must end or continue with a hyphen after the number, so "-episode-1" does
            // not match "-episode-10".
            val epSlugRegex = Regex("-episode-0*${ctx.ep}(?:-|$)", RegexOption.IGNORE_CASE)
            val episodeUrl = infoDoc.select(".episodelist a").firstOrNull { 
                val h = it.text()
                val href = it.attr("href")
                
                // Strictly reject any batch or full episodes if we want a single episode
                val isBatch = href.contains("/batch/", ignoreCase = true) || 
                              href.contains("/lengkap/", ignoreCase = true) ||
                              h.contains("batch", ignoreCase = true) ||
                              h.contains("lengkap", ignoreCase = true)
                              
                if (isBatch) false else (epRegex.containsMatchIn(h) || epSlugRegex.containsMatchIn(href))
            }?.attr("href") ?: return emptyList<StreamCandidate>() to emptyList()
                
            val episodeHtml = extractors.http.getText(episodeUrl, timeoutMs = 5500) ?: return emptyList<StreamCandidate>() to emptyList()
            val episodeDoc = Jsoup.parse(episodeHtml)
            val candidates = mutableListOf<StreamCandidate>()
            
            // coroutineScope returns only after any child coroutines started inside it finish, so
            // the candidate list is complete when it is returned.
            coroutineScope {
                collectOtakudesuDirectStreams(episodeDoc, candidates, extractors, episodeUrl)
            }
            candidates to emptyList()
        } catch (e: Exception) {
            emptyList<StreamCandidate>() to emptyList()
        }
    }
}
