/*
 * Fetches the addon's stream list for a title or episode, screens each entry, and turns the
 * survivors into peer-to-peer StreamCandidate objects with scores. Each entry is filtered by
 * container, seed count, resolution and size, then scored from codec, container, language and seed
 * hints in its title text. Its magnet link carries the shared tracker list plus the entry's own
 * trackers. Only the six best-scoring candidates are returned, and the subtitle list is always
 * empty. Any failure except an outer cancellation yields two empty lists.
 */
package com.dorlalor.cinema.engine

import com.dorlalor.cinema.core.model.StreamCandidate
import com.dorlalor.cinema.core.model.SubtitleTrack
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Torrentio stream-based meta resolver.
 *
 * Queries the free Torrentio Stremio addon for this title and returns ranked
 * magnet candidates as StreamCandidate (engine=p2p, magnet built from infoHash).
 * Drops anything above 1080p, AVI/WMV/FLV/TS files, low-seed and oversized torrents.
 */
private const val TORRENTIO_BASE = "https://torrentio.strem.fun/sort=seeders"
/**
 * Timeout for the single request, in milliseconds.
 */
private const val TORRENTIO_TIMEOUT = 5500L

/**
 * Pick ranked Torrentio magnet candidates.
 */
internal suspend fun Extractors.torrentio(
    ctx: MediaContext,
): Pair<List<StreamCandidate>, List<SubtitleTrack>> {
    try {
        // Without an IMDb id no request can be built, so nothing is returned.
        val imdb = ctx.imdbId ?: return emptyList<StreamCandidate>() to emptyList()
        val isMovie = ctx.isMovie || ctx.isAnimeMovie
        val type = if (isMovie) "movie" else "series"
        // Series requests use the id joined with season and episode, for example "imdb:2:5" for
        // season 2 episode 5.
        val stremId = if (isMovie) imdb else "$imdb:${ctx.season}:${ctx.ep}"
        val url = "$TORRENTIO_BASE/stream/$type/$stremId.json"

        // A network or JSON failure, and a cancellation during the request, ends the call with
        // empty lists rather than throwing.
        val body = try {
            val text = http.getText(url, timeoutMs = TORRENTIO_TIMEOUT)
            JSONObject(text)
        } catch (e: CancellationException) {
            return emptyList<StreamCandidate>() to emptyList()
        } catch (e: Throwable) {
            return emptyList<StreamCandidate>() to emptyList()
        }

        // A response without a "streams" array is treated as no results.
        val streams = body.optJSONArray("streams") ?: return emptyList<StreamCandidate>() to emptyList()
        val origLang = (ctx.origLang).lowercase()
        val scored = mutableListOf<ScoredTorrent>()

        for (i in 0 until streams.length()) {
            val s = streams.optJSONObject(i) ?: continue
            val hash = s.optString("infoHash")
            if (hash.isBlank()) continue
            val nameRaw = s.optString("name")
            val title = s.optString("title")
            val cardStr = "$nameRaw $title"

            if (Regex("\\.(?:avi|wmv|flv|ts|m2ts)\\b", RegexOption.IGNORE_CASE).containsMatchIn(title)) continue
            // The seed count is read after the person emoji first, then from a "Seed:" or "Seeds:"
            // label, and defaults to 0, which the next check then rejects.
            val seeds = Regex("(?:👤|\\uD83D\\uDC64)\\s*(\\d+)").find(title)?.groupValues?.get(1)?.toIntOrNull()
                ?: Regex("Seeds?:\\s*(\\d+)", RegexOption.IGNORE_CASE).find(title)?.groupValues?.get(1)?.toIntOrNull()
                ?: 0
            if (seeds < 20) continue

            val qualityNum = MediaInspector.parseQualityNum(cardStr)
            // parseQualityNum reads the resolution from both the name and the title, so a tag in
            // either place counts.
            if (qualityNum > 1080) continue

            val isMp4 = Regex("\\.mp4\\b", RegexOption.IGNORE_CASE).containsMatchIn(title)
            val sizeMatch = Regex("([\\d.]+)\\s*(GB|MB)", RegexOption.IGNORE_CASE).find(title)
            // Without a size in the title, 2 GB is assumed; MB values are converted, so "700 MB"
            // becomes about 0.68 GB.
            var sizeGb = 2.0
            if (sizeMatch != null) {
                sizeGb = sizeMatch.groupValues[1].toDoubleOrNull() ?: 2.0
                if (!sizeMatch.groupValues[2].equals("GB", ignoreCase = true)) sizeGb /= 1024.0
            }
            if (sizeGb > 12.0) continue

            // A dual-audio tag doesn't mark the entry as multi when the original language is "hi".
            val isDualAudio = MediaInspector.DUAL_AUDIO_RE.containsMatchIn(title) && origLang != "hi"

            // isMulti — foreign tag, Dual-Audio, or a foreign-lang torrent not in the
            // original audio.
            val hasForeignDub = MediaInspector.hasForeignDubTag(title, origLang)
            // A foreign-language torrent still counts as original audio when the original language
            // is blank, or is one of the listed languages and matches the title's audio.
            val isMulti = hasForeignDub || isDualAudio ||
                (MediaInspector.FOREIGN_TORRENT_RE.containsMatchIn(title) && !(origLang.isBlank() ||
                    (origLang in setOf("es", "fr", "it", "de", "ru", "pl", "pt", "tr") &&
                        MediaInspector.matchesAudioLang(title, origLang, false))))

            val isH264 = Regex("\\b(x264|h\\.?264|avc)\\b", RegexOption.IGNORE_CASE).containsMatchIn(title)
            val isH265 = Regex("\\b(x265|h\\.?265|hevc|10bit|hi10p)\\b", RegexOption.IGNORE_CASE).containsMatchIn(title)
            val isDV = Regex("\\b(dv|dovi|dolby\\.?vision|hdr10\\+)\\b", RegexOption.IGNORE_CASE).containsMatchIn(title)
            val isAV1 = Regex("\\bav1\\b", RegexOption.IGNORE_CASE).containsMatchIn(title)
            // fileIdx stays null when the key is absent or JSON null, rather than taking optInt's
            // default of 0.
            val hasFileIdx = s.has("fileIdx") && !s.isNull("fileIdx")
            val fileIdx = if (hasFileIdx) s.optInt("fileIdx") else null

            // Example: an MP4 x264 1080p entry with 150 seeds, 2 GB, not multi, scores 680 + 240 +
            // 200 + 1080 + 150 = 2350.
            var score = 0
            if (seeds < 15) score -= 380
            if (isMp4 && seeds >= 10) score += 680 else if (isMp4) score += 240 else score += 0
            if (isH264) score += 240
            if (isH265) score -= 420
            if (isDV) score -= 650
            if (isAV1) score -= 520
            if ((fileIdx ?: 0) > 60) score -= 200
            if (sizeGb > 6.0) score -= 320
            if (isMulti) score -= 550 else score += 200
            // Resolution and seed bonuses are capped at 1080 and 500, so huge seed counts can't
            // outweigh the codec and language penalties.
            score += minOf(qualityNum, 1080)
            score += minOf(seeds, 500)

            // Trackers from the sources array, with the "tracker:" prefix stripped
            val rawTrackers = s.optJSONArray("sources") ?: JSONArray()
            val trackerList = mutableListOf<String>()
            for (ti in 0 until rawTrackers.length()) {
                // Tracker entries are trimmed on both sides of the prefix removal; only URLs
                // TorrentEngine accepts as live are kept.
                val tStr = rawTrackers.optString(ti).trim().removePrefix("tracker:").trim()
                if (TorrentEngine.isLiveTrackerUrl(tStr)) trackerList.add(tStr)
            }
            // Shared trackers come first and distinct removes repeats, so no tracker appears twice
            // in the magnet.
            val allTrackers = (TorrentEngine.TRACKERS + trackerList).distinct()
            val trParams = allTrackers.joinToString("") { "&tr=${enc(it)}" }
            val dn = if (ctx.title.isBlank()) "video" else ctx.title
            val dnName = "$dn.${ctx.season}x${ctx.ep}"
            // Each tracker and the display name are encoded with enc before going into the magnet
            // URI.
            val magnet = "magnet:?xt=urn:btih:$hash&dn=${enc(dnName)}$trParams"

            val label = "WebTorrent ${if (qualityNum > 0) "${qualityNum}p" else "HD"} " +
                "($seeds seeds${if (isMp4) ", MP4" else ""}${if (isMulti) ", Multi/Dub" else ""})"
            // With no resolution found, the label says "HD" while the quality field falls back to
            // "1080p".
            val quality = if (qualityNum > 0) "${qualityNum}p" else "1080p"
            val sizeStr = if (sizeMatch != null) "${sizeMatch.groupValues[1]} ${sizeMatch.groupValues[2]}" else ""
            // Non-multi entries take the original language, or "en" when it is blank.
            val lang = if (isMulti) "multi" else (ctx.origLang.ifBlank { "en" })

            val candidate = StreamCandidate(
                provider = "Torrentio P2P",
                name = label,
                url = magnet,
                magnet = magnet,
                kind = "p2p",
                isP2P = true,
                quality = quality,
                size = sizeStr,
                audioLang = lang,
                wrongDefaultAudio = isMulti,
                isDub = isMulti,
                infoHash = hash,
                fileIdx = fileIdx,
                seeds = seeds,
            )
            scored.add(ScoredTorrent(score, candidate))
        }

        // Prefer candidates without a dub or wrong default audio, falling back to
        // all of them when none is left; keep the six best by score.
        val firstPass = scored.filter { !it.stream.wrongDefaultAudio && !it.stream.isDub }
        // Entries flagged as dub or wrong default audio are dropped; only when none are left does
        // ranking use the full list.
        val safe = firstPass.ifEmpty { scored }.sortedWith(ByScoreDescending()).take(6)
        return safe.map { it.stream } to emptyList<SubtitleTrack>()

    } catch (e: CancellationException) {
        // Cancellation outside the request is rethrown so the caller's coroutine stops; every
        // other error returns empty lists.
        throw e
    } catch (e: Throwable) {
        return emptyList<StreamCandidate>() to emptyList()
    }
}
