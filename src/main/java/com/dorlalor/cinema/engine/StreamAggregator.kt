/*
 * Resolves the playable streams of one title or episode for the player. It builds a MediaContext
 * from the item (for anime, ids and AniList metadata come from resolveMediaContextLookups), runs
 * the five sources at once through collectVerifiedJobs, verifies every non-P2P candidate through
 * AllCandidatesProbe, ranks them (original audio first, then HLS, then quality) and hands each one out
 * through the local proxy server, which sends the candidate's headers and filters its audio PIDs.
 */
package com.dorlalor.cinema.engine

import com.dorlalor.cinema.core.model.MediaItem
import com.dorlalor.cinema.core.model.ServerResponsePayload
import com.dorlalor.cinema.core.model.StreamCandidate
import com.dorlalor.cinema.core.model.SubtitleTrack
import com.dorlalor.cinema.core.network.EnigmaHttpClient
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

class StreamAggregator(
    internal val http: EnigmaHttpClient,
    internal val extractors: Extractors,
    internal val nuvio: NuvioQuickJsRunner,
    private val proxyServer: LocalMediaProxyServer,
) {
    companion object {
        /** 0..100 likeness of two titles, as MediaInspector scores it. */
        fun scoreTitleMatch(candTitle: String, targetTitle: String): Int =
            MediaInspector.scoreTitleMatch(candTitle, targetTitle)

        /** Bytes read from a segment or file when probing it. */
        private const val PROBE_BYTES = 188 * 1024
    }

    /** Resolved ids and metadata per item, so the next episode skips the id lookups. */
    private val contextCache = ConcurrentHashMap<String, MediaContext>()

    /** At most six candidates are probed at the same time. */
    private val probeSemaphore = Semaphore(6)

    internal fun enc(s: String): String = extractors.enc(s)

    fun clearCache() {
        contextCache.clear()
    }

    suspend fun resolveStreams(item: MediaItem, season: Int, episode: Int): ServerResponsePayload = coroutineScope {
        val base = resolveContext(item)
        val ctx = base.copy(season = if (base.isMovie) 1 else season.coerceAtLeast(1), ep = episode)
        val results = collectVerifiedJobs(ctx, this@StreamAggregator)
        val (p2p, nonP2P) = results.flatMap { it.first }.partition { it.isP2P }
        val probed = with(AllCandidatesProbe(nonP2P, probeSemaphore, this@StreamAggregator, ctx)) { probeAll() }
        // A candidate that did not answer its probe keeps a blank verifiedRes and is left out.
        val ranked = (probed.map { it.first }.filter { it.verifiedRes.isNotBlank() } + p2p)
            .sortedWith(QualityComparator(HlsKindComparator(OriginalAudioComparator<StreamCandidate>())))
        ServerResponsePayload(
            streams = ranked.map { wrap(it, ctx) },
            subtitles = (results.flatMap { it.second } + probed.flatMap { it.second }).distinctBy { it.url },
            origLang = ctx.origLang.ifBlank { "en" },
            imdbId = ctx.imdbId,
            tmdbId = ctx.tmdbId,
            resolvedSeason = ctx.season,
        )
    }

    private suspend fun resolveContext(item: MediaItem): MediaContext {
        val key = "${item.type}:${item.source}:${item.id}"
        // A cached context without an IMDb id takes the one a later call carries.
        contextCache[key]?.let { cached ->
            if (cached.imdbId != null || item.imdbId == null) return cached
            return cached.copy(imdbId = item.imdbId).also { contextCache[key] = it }
        }
        val isAnime = item.type == "anime"
        // Anime from the AniList catalog carries its AniList id; everything else its TMDB id.
        val isAnilistSource = isAnime && item.source != "tmdb"
        val tmdbId = Ref.ObjectRef<String?>().apply { element = item.tmdbId ?: item.id.takeIf { !isAnilistSource } }
        val imdbId = Ref.ObjectRef<String?>().apply { element = item.imdbId }
        val malId = Ref.ObjectRef<Int?>().apply { element = item.idMal }
        val title = Ref.ObjectRef<String>().apply { element = item.title }
        val aniIsMovieFormat = Ref.BooleanRef()
        val origLang = Ref.ObjectRef<String>().apply { element = item.origLang }
        val year = Ref.ObjectRef<String>().apply { element = item.year }
        val altTitle = Ref.ObjectRef<String>().apply { element = "" }
        if (isAnime) coroutineScope {
            resolveMediaContextLookups(
                isAnilistSource, tmdbId, imdbId, malId, title, aniIsMovieFormat, origLang, year, altTitle,
                this@StreamAggregator, item.id
            )
        }
        val isMovie = item.type == "movie"
        val ctx = MediaContext(
            id = item.id,
            mediaType = if (isMovie || item.tmdbMediaType == "movie") "movie" else "tv",
            isMovie = isMovie,
            isAnime = isAnime,
            isAnimeMovie = isAnime && (aniIsMovieFormat.element || item.tmdbMediaType == "movie"),
            isDrakor = item.type == "drakor",
            season = 1,
            ep = 1,
            title = title.element,
            altTitle = altTitle.element,
            origLang = origLang.element,
            tmdbId = tmdbId.element,
            imdbId = imdbId.element,
            malId = malId.element,
            year = year.element,
        )
        // Lookups that found no id at all are tried again next time.
        if (!isAnime || ctx.malId != null || ctx.tmdbId != null) contextCache[key] = ctx
        return ctx
    }

    /** Points the candidate's url at the local proxy; rawUrl keeps the provider's URL. */
    private fun wrap(c: StreamCandidate, ctx: MediaContext): StreamCandidate = runCatching {
        if (c.isP2P) {
            c.copy(url = proxyServer.registerTorrentProxy(c.magnet, c.infoHash, c.fileIdx, if (ctx.isMovie) null else ctx.ep, ctx.title))
        } else {
            c.copy(url = proxyServer.registerHttpProxy(c.url, c.headers, c.kind == "hls", ctx.origLang, c.targetAudioPid, c.dropAudioPids.toSet()))
        }
    }.getOrDefault(c)

    /**
     * Probes one candidate: an HLS master gives the best variant's size and bitrate and its
     * subtitle renditions; a media playlist or a file is read from its start, and an MPEG-TS start
     * gives the picture size and audio PIDs. verifiedRes stays blank when the URL doesn't answer
     * with media.
     */
    internal suspend fun verifyCandidate(candidate: StreamCandidate, origLang: String): Pair<StreamCandidate, List<SubtitleTrack>> {
        val none = candidate to emptyList<SubtitleTrack>()
        val res = runCatching {
            http.smartRequest(candidate.url, headers = candidate.headers, timeoutMs = 6_000L, maxBytes = PROBE_BYTES)
        }.getOrNull() ?: return none
        if (res.status !in 200..299) return none
        val text = if (res.body.size >= 7) String(res.body, 0, minOf(res.body.size, PROBE_BYTES), Charsets.UTF_8) else ""
        if (!text.trimStart().startsWith("#EXTM3U")) {
            if (candidate.kind == "hls" || res.headers["content-type"].orEmpty().contains("text/html")) return none
            return inspectStart(candidate, res.body, origLang, "OK") to emptyList()
        }
        val lines = text.lines().map { it.trim() }
        val variants = lines.withIndex().filter { it.value.startsWith("#EXT-X-STREAM-INF") }.map { (i, line) ->
            val dims = Regex("RESOLUTION=(\\d+)x(\\d+)").find(line)?.groupValues
            Triple(dims?.get(1)?.toIntOrNull() ?: 0, dims?.get(2)?.toIntOrNull() ?: 0, Regex("BANDWIDTH=(\\d+)").find(line)?.groupValues?.get(1)?.toIntOrNull() ?: 0) to
                lines.drop(i + 1).firstOrNull { it.isNotEmpty() && !it.startsWith("#") }
        }
        if (variants.isNotEmpty()) {
            val (dims, _) = variants.maxWith(compareBy({ it.first.second }, { it.first.third }))
            val tier = MediaInspector.qualityFromDims(dims.first, dims.second)
            val media = lines.filter { it.startsWith("#EXT-X-MEDIA") }
            fun attr(line: String, key: String) = Regex("$key=\"([^\"]*)\"").find(line)?.groupValues?.get(1).orEmpty()
            val subs = media.filter { it.contains("TYPE=SUBTITLES") && attr(it, "URI").isNotBlank() }.map {
                val name = attr(it, "NAME").ifBlank { attr(it, "LANGUAGE") }
                SubtitleTrack(
                    url = resolveUri(res.url, attr(it, "URI")),
                    name = name,
                    label = name,
                    lang = attr(it, "LANGUAGE").ifBlank { "en" },
                    provider = candidate.provider,
                    sourceType = "hls",
                    headers = candidate.headers,
                )
            }
            val audioLangs = media.filter { it.contains("TYPE=AUDIO") }.map { attr(it, "LANGUAGE") }.distinct()
            return candidate.copy(
                verifiedRes = if (tier.isNotBlank()) "${tier}p" else "OK",
                quality = if (tier.isNotBlank()) "${tier}p" else candidate.quality,
                width = dims.first,
                height = dims.second,
                bitrateBps = dims.third,
                prefetchedMaster = text,
                multiLangPlaylistUrl = if (audioLangs.size > 1) candidate.url else null,
            ) to subs
        }
        // A media playlist: its first segment shows whether the stream plays and what it carries.
        val segment = lines.firstOrNull { it.isNotEmpty() && !it.startsWith("#") } ?: return none
        val seg = runCatching {
            http.smartRequest(resolveUri(res.url, segment), headers = candidate.headers, timeoutMs = 6_000L, maxBytes = PROBE_BYTES)
        }.getOrNull() ?: return none
        if (seg.status !in 200..299) return none
        return inspectStart(candidate, seg.body, origLang, "OK") to emptyList()
    }

    /** Reads an MPEG-TS start for picture size and audio PIDs; other containers keep [fallbackRes]. */
    private fun inspectStart(candidate: StreamCandidate, bytes: ByteArray, origLang: String, fallbackRes: String): StreamCandidate {
        val ts = MediaInspector.inspectMpegTsInfo(MediaInspector.stripDecoyTsPrefix(bytes).first)
        if (!ts.isTs) return candidate.copy(verifiedRes = fallbackRes)
        val tier = ts.dims?.let { MediaInspector.qualityFromDims(it.first, it.second) }.orEmpty()
        // With several audio tracks, the one in the original language is kept and the rest dropped.
        val target = if (ts.audioStreams.size > 1) ts.audioStreams.firstOrNull { MediaInspector.matchesAudioLang(it.lang, origLang, false) } else null
        return candidate.copy(
            verifiedRes = if (tier.isNotBlank()) "${tier}p" else fallbackRes,
            quality = if (tier.isNotBlank()) "${tier}p" else candidate.quality,
            width = ts.dims?.first ?: candidate.width,
            height = ts.dims?.second ?: candidate.height,
            targetAudioPid = target?.pid ?: candidate.targetAudioPid,
            dropAudioPids = target?.let { t -> ts.audioStreams.map { it.pid }.filter { it != t.pid } } ?: candidate.dropAudioPids,
            needsPmtAudioCheck = ts.audioStreams.size > 1 && target == null,
        )
    }

    private fun resolveUri(base: String, raw: String): String =
        runCatching { URI(base).resolve(raw).toString() }.getOrDefault(raw)
}
