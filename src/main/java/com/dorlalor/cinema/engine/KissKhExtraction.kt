/*
 * Turns a drama episode on KissKH into stream candidates and subtitle tracks. It skips anime,
 * movies and blank titles, and skips English-language titles unless ctx.isDrakor is set. It then
 * takes a cached or freshly searched drama JSON and finds the requested episode's internal id,
 * which loadKissKhStreams resolves. Any error other than cancellation gives two empty lists.
 */
package com.dorlalor.cinema.engine

import com.dorlalor.cinema.core.model.StreamCandidate
import com.dorlalor.cinema.core.model.SubtitleTrack
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * KissKH drama lookup.
 *
 * - `DramaList/Search?q=&type=0` → drama id
 * - `DramaList/Drama/{id}?isq=false` → episode list with internal ep ids
 *
 * Cached per (mediaType, tmdb, titleNorm, season) for 30 min.
 */
internal suspend fun Extractors.kisskhScraper(ctx: MediaContext): Pair<List<StreamCandidate>, List<SubtitleTrack>> {
    return try {
        if (ctx.isAnime || ctx.isMovie ||
            ctx.title.isBlank() ||
            (ctx.origLang == "en" && !ctx.isDrakor) ||
            MediaInspector.isAnimeFranchise(ctx.title) ||
            MediaInspector.isAnimeFranchise(ctx.altTitle)) return Pair(emptyList(), emptyList())
        val refererHdrs = mapOf("Referer" to "https://kisskh.ovh/")
        // The key joins media type, tmdbId (or ctx.id when that is null), the normTokens title and
        // the season, so seasons never share an entry.
        val cacheKey = "${ctx.mediaType}:${ctx.tmdbId ?: ctx.id}:${normTokens(ctx.title).joinToString(" ")}:${ctx.season}"
        val cached = kisskhDramaCache[cacheKey]
        // An entry is reused only while younger than 30 minutes (1,800,000 ms).
        var drama: JSONObject? = if (cached != null && System.currentTimeMillis() - cached.first < 30 * 60 * 1000L) cached.second else null
        if (drama == null) {
            // Try the full title first, then the part before the first colon / dash, then the alternate title
            val simpleT = ctx.title.replace(Regex("[:\\-–—].*$"), "").trim()
            val qs = listOf(ctx.title, simpleT, ctx.altTitle)
                .filter { it.isNotBlank() }.distinct()
            var dramaId: String? = null
            for (q in qs) {
                // A failed request or an unparsable body moves on to the next query instead of
                // aborting.
                val sText = runCatching { http.getText("https://kisskh.ovh/api/DramaList/Search?q=${enc(q)}&type=0", refererHdrs, 4500) }.getOrNull() ?: continue
                val sArr = runCatching { JSONArray(sText) }.getOrNull() ?: continue
                dramaId = pickBestKissKhId(sArr, ctx)
                if (dramaId != null) break
            }
            if (dramaId == null) return Pair(emptyList(), emptyList())
            // Only cache a drama that came back with a non-empty episode list.
            val freshDrama = runCatching {
                JSONObject(http.getText("https://kisskh.ovh/api/DramaList/Drama/$dramaId?isq=false", refererHdrs, 4500))
            }.getOrNull()
            if (freshDrama != null && (freshDrama.optJSONArray("episodes")?.length() ?: 0) > 0) {
                drama = freshDrama
                kisskhDramaCache[cacheKey] = System.currentTimeMillis() to freshDrama
            } else {
                // A drama without episodes is still used for this call, but the next call will
                // search again.
                drama = freshDrama
            }
        }
        val eps = drama?.optJSONArray("episodes") ?: return Pair(emptyList(), emptyList())
        var epId = ""
        for (j in 0 until eps.length()) {
            val ep = eps.optJSONObject(j) ?: continue
            val n = ep.optDouble("number", -1.0)
            // The match is on the integer part of the number. An exact match stops the scan,
            // otherwise the last truncated match wins. For example, 3.5 matches episode 3 unless a
            // 3.0 follows it.
            if (n.toInt() == ctx.ep) {
                epId = ep.opt("id")?.toString() ?: ""
                if (n == ctx.ep.toDouble()) break
            }
        }
        if (epId.isBlank()) return Pair(emptyList(), emptyList())
        val hdrs = mapOf("Referer" to "https://kisskh.ovh/", "Origin" to "https://kisskh.ovh")
        coroutineScope { loadKissKhStreams(this@kisskhScraper, ctx, hdrs, Ref.ObjectRef<String>().apply { element = epId }) }
    } catch (e: CancellationException) { throw e }
    catch (_: Throwable) { Pair(emptyList(), emptyList()) }
}
