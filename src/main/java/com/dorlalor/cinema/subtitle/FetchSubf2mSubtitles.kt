/*
 * Scrapes a Subf2m listing page for subtitle download links and turns up to eight of them into
 * SubtitleTrack entries. It fetches the page with a short timeout. Each anchor whose href has the
 * subtitle path shape for the slug is taken once, and the text of its surrounding row becomes the
 * label. For series, it skips labels that name another episode, another season, or an episode
 * range that excludes the requested one. Any exception, including a parse failure, yields an empty
 * list through getOrDefault.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.core.model.SubtitleTrack
import org.jsoup.Jsoup

internal suspend fun SubtitleRepository.fetchSubf2mSubtitles(
    bestShowHref: String?,
    slug: String,
    isMovie: Boolean,
    season: Int,
    ep: Int,
    isIndo: Boolean,
): List<SubtitleTrack> = runCatching {
    val url = "https://subf2m.co$bestShowHref/$slug"
    val resp = http.smartRequest(url, timeoutMs = 3200)
    // This return leaves the whole function, not just the runCatching block.
    if (resp.status !in 200..299) return emptyList()

    val doc = Jsoup.parse(resp.text())
    val subtitleRegex = Regex("^/subtitles/[^/]+/$slug/\\d+$", RegexOption.IGNORE_CASE)

    val out = mutableListOf<SubtitleTrack>()
    val seen = HashSet<String>()

    for (a in doc.select("a")) {
        val href = a.attr("href").trim()
        if (!subtitleRegex.matches(href)) continue
        // A link repeated on the page adds only one track.
        if (!seen.add(href)) continue

        // The enclosing list item or table row holds the release description, so its text makes a
        // fuller label than the anchor alone.
        val row = a.closest("li.item, li, tr") ?: a
        val text = row.text().replace(Regex("\\s+"), " ").trim()
        val label = text.replace(Regex("^(?:Indonesian|English)\\s+", RegexOption.IGNORE_CASE), "").take(140)

        if (!isMovie) {
            if (SubtitleRepository.isWrongEpisodeTag(label, season, ep, true)) continue
            val seasonMatch = Regex("\\bseason\\s*(\\d+)\\b", RegexOption.IGNORE_CASE).find(label)
            if (seasonMatch != null && seasonMatch.groupValues[1].toIntOrNull() != season) continue
            // "Episode 01 - 12" keeps ep 5 and drops ep 13.
            val rangeMatch = Regex("\\b(?:episode|ep|eps)\\.?\\s*0*(\\d+)\\s*(?:-|s/d|to)\\s*0*(\\d+)\\b", RegexOption.IGNORE_CASE).find(label)
            if (rangeMatch != null) {
                val start = rangeMatch.groupValues[1].toIntOrNull() ?: 1
                val end = rangeMatch.groupValues[2].toIntOrNull() ?: 999
                if (ep < start || ep > end) continue
            }
        }

        val releaseScore = SubtitleRepository.classifyRelease(label).second
        // The score is this boost plus the release score, so Indonesian tracks start 66 points
        // above English ones.
        val langBoost = if (isIndo) 128 else 62

        out += SubtitleTrack(
            url = "https://subf2m.co$href/download",
            label = label.ifBlank { "Subf2m ($slug)" },
            name = if (isIndo) "Indonesia • Subf2m" else "English • Subf2m",
            lang = if (isIndo) "id" else "en",
            provider = "Subf2m",
            sourceLabel = "Subf2m",
            sourceType = if (isIndo) "id" else "ext",
            isIndo = isIndo,
            needsTranslation = !isIndo,
            headers = mapOf("Referer" to "https://subf2m.co$href"),
            score = langBoost + releaseScore,
            zipSeason = season,
            zipEp = if (isMovie) 0 else ep
        )

        // The loop stops once eight tracks have been collected.
        if (out.size >= 8) break
    }

    out
}.getOrDefault(emptyList())
