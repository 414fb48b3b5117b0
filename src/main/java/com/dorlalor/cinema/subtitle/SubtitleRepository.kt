/*
 * Finds, loads and translates subtitle tracks. Searches run through searchSubtitlesResult, which
 * joins the OpenSubtitles REST search (Indonesian and English), the Stremio OpenSubtitles add-on,
 * Yify subtitles and Subf2m; tracks load through loadAndParseSubtitle and translate to Indonesian
 * through translateSubtitle. The search results and the translated cues are kept in memory until
 * clearCache.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.core.model.SubtitleCue
import com.dorlalor.cinema.core.model.SubtitleTrack
import com.dorlalor.cinema.core.network.EnigmaHttpClient
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URLEncoder
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPInputStream
import java.util.zip.ZipInputStream
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.ln
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject
import org.jsoup.Jsoup

class SubtitleRepository(internal val http: EnigmaHttpClient) {

    // cache key -> (time stored, external tracks); insertion order decides which entry goes first.
    internal val searchCache: MutableMap<String, Pair<Long, List<SubtitleTrack>>> =
        Collections.synchronizedMap(LinkedHashMap())

    // track URL -> Indonesian cues.
    internal val translatedCache = ConcurrentHashMap<String, List<SubtitleCue>>()

    fun clearCache() {
        searchCache.clear()
        translatedCache.clear()
    }

    /** Gzip bodies (magic 1f 8b) are unpacked; anything else, or a broken stream, comes back as is. */
    fun maybeGunzipBytes(bytes: ByteArray): ByteArray {
        if (bytes.size < 2 || bytes[0] != 0x1f.toByte() || bytes[1] != 0x8b.toByte()) return bytes
        return runCatching { GZIPInputStream(ByteArrayInputStream(bytes)).use { readBounded(it) } }.getOrDefault(bytes)
    }

    /**
     * One key per subtitle file: OpenSubtitles files reached through the REST API and through the
     * Stremio add-on share their file id; other tracks are keyed by their URL without scheme.
     */
    fun canonicalTrackKey(track: SubtitleTrack): String {
        val fileId = Regex("/(?:filead|file)/(?:src-api/)?(\\d+)").find(track.url)?.groupValues?.get(1)
        if (fileId != null && (track.url.contains("opensubtitles") || track.url.contains("strem.io"))) return "os:$fileId"
        return track.url.substringAfter("://").substringBefore('#').trimEnd('/').lowercase()
    }

    @JvmName("canonicalKeyOf")
    fun SubtitleTrack.canonicalTrackKey(): String = canonicalTrackKey(this)

    suspend fun searchSubtitlesByQuery(query: String, season: Int, episode: Int, isSeries: Boolean): List<SubtitleTrack> =
        SearchSubtitlesByQueryJob(query, isSeries, episode, season, this).run()

    /**
     * rest.opensubtitles.org search by IMDb number; parameters go in the path in alphabetical
     * order, as the API requires.
     */
    suspend fun fetchOpenSubRest(imdbNum: String, isMovie: Boolean, season: Int, episode: Int, lang: String): List<SubtitleTrack> {
        val url = if (isMovie) "https://rest.opensubtitles.org/search/imdbid-$imdbNum/sublanguageid-$lang"
        else "https://rest.opensubtitles.org/search/episode-$episode/imdbid-$imdbNum/season-$season/sublanguageid-$lang"
        val hdrs = mapOf("X-User-Agent" to "TemporaryUserAgent", "Accept" to "application/json")
        val resp = http.smartRequest(url, headers = hdrs, timeoutMs = 5500L)
        if (resp.status !in 200..299) return emptyList()
        return parseOpenSubRestArray(resp.text(), season, episode, !isMovie, !isMovie)
    }

    /**
     * Reads an OpenSubtitles REST answer (a JSON array). For series with [matchEpisode], entries
     * tagged with another season or episode are dropped. Malay entries are dropped too.
     */
    fun parseOpenSubRestArray(json: String, season: Int, episode: Int, isSeries: Boolean, matchEpisode: Boolean): List<SubtitleTrack> {
        val arr = runCatching { JSONArray(json) }.getOrNull() ?: return emptyList()
        val out = mutableListOf<SubtitleTrack>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val link = o.optString("SubDownloadLink")
            val format = o.optString("SubFormat").lowercase()
            if (link.isBlank() || format !in setOf("srt", "ass", "ssa", "vtt")) continue
            val langId = o.optString("SubLanguageID")
            val label = o.optString("SubFileName").ifBlank { o.optString("MovieReleaseName") }
            if (isMalayLabelOrCode(langId, "${o.optString("LanguageName")} $label".lowercase())) continue
            if (langId != "ind" && langId != "eng") continue
            if (isSeries && matchEpisode) {
                val s = o.optString("SeriesSeason").toIntOrNull() ?: 0
                val e = o.optString("SeriesEpisode").toIntOrNull() ?: 0
                if ((s > 0 && s != season) || (e > 0 && e != episode)) continue
                if (isWrongEpisodeTag(label, season, episode, false)) continue
            }
            val isIndo = langId == "ind"
            val downloads = o.optString("SubDownloadsCnt").toIntOrNull() ?: 0
            out += SubtitleTrack(
                url = link,
                name = if (isIndo) "Indonesia • OpenSubtitles" else "English • OpenSubtitles",
                label = label.ifBlank { "OpenSubtitles ${o.optString("IDSubtitleFile")}" },
                lang = if (isIndo) "id" else "en",
                provider = "OpenSubtitles",
                sourceType = if (isIndo) "id" else "ext",
                isIndo = isIndo,
                needsTranslation = !isIndo,
                score = (if (isIndo) 118 else 64) + classifyRelease(label).second + minOf(8, (ln(downloads + 1.0)).toInt()),
            )
        }
        return out
    }

    /** The Stremio OpenSubtitles add-on; its file URLs point at the Stremio subtitle host. */
    suspend fun fetchStremioSubs(cleanImdb: String, isMovie: Boolean, season: Int, episode: Int, isAnime: Boolean): List<SubtitleTrack> {
        // Anime episodes are listed by the add-on under the series type as well.
        val path = if (isMovie) "movie/$cleanImdb" else "series/$cleanImdb:$season:$episode"
        val resp = http.smartRequest("https://opensubtitles-v3.strem.io/subtitles/$path.json", timeoutMs = 5000L)
        if (resp.status !in 200..299) return emptyList()
        val subs = JSONObject(resp.text()).optJSONArray("subtitles") ?: return emptyList()
        val out = mutableListOf<SubtitleTrack>()
        for (i in 0 until subs.length()) {
            val o = subs.optJSONObject(i) ?: continue
            val lang = o.optString("lang").lowercase()
            val url = o.optString("url")
            val isIndo = lang == "ind" || lang == "id"
            if (url.isBlank() || (!isIndo && lang != "eng" && lang != "en")) continue
            out += SubtitleTrack(
                url = url,
                name = if (isIndo) "Indonesia • Stremio" else "English • Stremio",
                label = "OpenSubtitles #${o.optString("id")}",
                lang = if (isIndo) "id" else "en",
                provider = "Stremio",
                sourceType = if (isIndo) "id" else "ext",
                isIndo = isIndo,
                needsTranslation = !isIndo,
                // The add-on lists its best files first.
                score = (if (isIndo) 110 else 58) - minOf(i, 10),
            )
        }
        return out
    }

    /** yifysubtitles.ch movie page: one table row per subtitle, with language, release and rating. */
    suspend fun fetchYifySubtitles(cleanImdb: String): List<SubtitleTrack> {
        val resp = http.smartRequest("https://yifysubtitles.ch/movie-imdb/$cleanImdb", timeoutMs = 4500L)
        if (resp.status !in 200..299) return emptyList()
        val out = mutableListOf<SubtitleTrack>()
        for (row in Jsoup.parse(resp.text()).select("tr")) {
            val lang = row.selectFirst(".sub-lang")?.text()?.trim().orEmpty()
            val a = row.selectFirst("a[href^=/subtitles/]") ?: continue
            if (isMalayLabelOrCode(lang, lang.lowercase())) continue
            val isIndo = lang.equals("Indonesian", true)
            if (!isIndo && !lang.equals("English", true)) continue
            val label = a.text().removePrefix("subtitle").trim()
            val rating = row.selectFirst(".rating-cell")?.text()?.trim()?.toIntOrNull() ?: 0
            out += SubtitleTrack(
                url = "https://yifysubtitles.ch/subtitle/${a.attr("href").substringAfterLast('/')}.zip",
                name = if (isIndo) "Indonesia • YIFY" else "English • YIFY",
                label = label,
                lang = if (isIndo) "id" else "en",
                provider = "YIFY",
                sourceType = if (isIndo) "id" else "ext",
                isIndo = isIndo,
                needsTranslation = !isIndo,
                score = (if (isIndo) 114 else 60) + classifyRelease(label).second + rating.coerceIn(0, 10),
            )
            if (out.size >= 8) break
        }
        return out
    }

    /**
     * Subf2m by title: the search page gives the title's page (the year, and for series the season,
     * must fit), then its Indonesian and English listings are scraped.
     */
    suspend fun fetchSubf2mSubtitles(title: String, altTitle: String, year: String, isMovie: Boolean, season: Int, episode: Int): List<SubtitleTrack> =
        coroutineScope {
            val bestShowHref = findSubf2mTitleHref(title, year, isMovie, season)
                ?: altTitle.takeIf { it.isNotBlank() && it != title }?.let { findSubf2mTitleHref(it, year, isMovie, season) }
                ?: return@coroutineScope emptyList()
            val ind = async { fetchSubf2mSubtitles(bestShowHref, "indonesian", isMovie, season, episode, true) }
            val eng = async { fetchSubf2mSubtitles(bestShowHref, "english", isMovie, season, episode, false) }
            ind.await() + eng.await()
        }

    private suspend fun findSubf2mTitleHref(title: String, year: String, isMovie: Boolean, season: Int): String? {
        val q = URLEncoder.encode(title.trim(), "UTF-8")
        val resp = http.smartRequest("https://subf2m.co/subtitles/searchbytitle?query=$q&l=", timeoutMs = 3200L)
        if (resp.status !in 200..299) return null
        val want = title.lowercase().replace(Regex("[^a-z0-9]+"), " ").trim()
        val ordinals = listOf("first", "second", "third", "fourth", "fifth", "sixth", "seventh", "eighth", "ninth", "tenth")
        return Jsoup.parse(resp.text()).select(".title a[href^=/subtitles/]").mapNotNull { a ->
            val text = a.text().lowercase()
            val name = text.substringBefore(" (").substringBefore(" - ").replace(Regex("[^a-z0-9]+"), " ").trim()
            if (name != want) return@mapNotNull null
            var score = 1
            if (year.isNotBlank() && text.contains("($year)")) score += 2
            if (!isMovie) {
                val sm = Regex("(\\w+) season").find(text)?.groupValues?.get(1)
                val n = sm?.let { ordinals.indexOf(it) + 1 }
                if (n != null && n > 0) { if (n == season) score += 3 else return@mapNotNull null }
            }
            a.attr("href") to score
        }.maxByOrNull { it.second }?.first
    }

    /**
     * Translates one batch to Indonesian through the public Google Translate endpoint: the cue texts
     * go as one text, one line per cue, and come back line for line. A failure, or a line count
     * that doesn't match, returns the batch unchanged with false.
     */
    suspend fun translateOneBatch(batch: List<SubtitleCue>): Pair<List<SubtitleCue>, Boolean> {
        if (batch.isEmpty()) return batch to true
        val joined = batch.joinToString("\n") { it.text.replace('\n', ' ') }
        return try {
            val resp = http.smartRequest(
                url = "https://translate.googleapis.com/translate_a/single?client=gtx&sl=auto&tl=id&dt=t",
                method = "POST",
                body = "q=" + URLEncoder.encode(joined, "UTF-8"),
                contentType = "application/x-www-form-urlencoded;charset=UTF-8",
                timeoutMs = 9000L,
            )
            if (resp.status !in 200..299) return batch to false
            val parts = JSONArray(resp.text()).getJSONArray(0)
            val sb = StringBuilder()
            for (i in 0 until parts.length()) sb.append(parts.getJSONArray(i).optString(0))
            val lines = sb.toString().trimEnd('\n').split('\n')
            if (lines.size != batch.size) return batch to false
            batch.mapIndexed { i, c -> c.copy(text = lines[i].trim()) } to true
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Throwable) {
            batch to false
        }
    }

    suspend fun translateCueBatches(
        cues: List<SubtitleCue>,
        batchSize: Int,
        batchTranslator: suspend (List<SubtitleCue>) -> Pair<List<SubtitleCue>, Boolean>,
    ): Triple<List<SubtitleCue>, Int, Int> = coroutineScope { TranslateCueBatchesJob(cues, batchSize, batchTranslator)(this) }

    /** Indonesian cues for [track]: cached ones, or [cues] (loaded when null) translated. */
    suspend fun translateSubtitle(track: SubtitleTrack, cues: List<SubtitleCue>? = null): List<SubtitleCue> =
        translatedCache[track.url] ?: coroutineScope {
            val reference = TranslateOneBatchReference(this@SubtitleRepository)
            TranslateSubtitleJob(cues, this@SubtitleRepository, track) { reference(it) }(this)
        }

    /** A track is usable only with an http(s) URL; null drops it. */
    suspend fun ensureTrackUrl(track: SubtitleTrack): SubtitleTrack? =
        track.takeIf { it.url.startsWith("http://") || it.url.startsWith("https://") }

    companion object {
        private const val MAX_READ = 8 * 1024 * 1024

        /** Reads at most 8 MiB. */
        fun readBounded(stream: InputStream): ByteArray {
            val out = ByteArrayOutputStream()
            val buf = ByteArray(16 * 1024)
            while (out.size() < MAX_READ) {
                val n = stream.read(buf, 0, minOf(buf.size, MAX_READ - out.size()))
                if (n <= 0) break
                out.write(buf, 0, n)
            }
            return out.toByteArray()
        }

        /** Hosts that refuse downloads without a Referer of their own site. */
        fun getImplicitHeaders(url: String): Map<String, String> = when {
            url.contains("subf2m.co") -> mapOf("Referer" to "https://subf2m.co/")
            url.contains("yifysubtitles.ch") -> mapOf("Referer" to "https://yifysubtitles.ch/")
            else -> emptyMap()
        }

        /**
         * The subtitle file of a zip, or null when the bytes are no zip or hold none. For an
         * episode ([zipEp] > 0) files tagged with another episode are left out; the rest are
         * ranked .srt, .ass, then the others, ties by name.
         */
        fun extractSubtitleFromZipBytes(bytes: ByteArray, zipSeason: Int, zipEp: Int): String? {
            if (bytes.size < 4 || bytes[0] != 'P'.code.toByte() || bytes[1] != 'K'.code.toByte()) return null
            val files = mutableListOf<Pair<String, String>>()
            runCatching {
                ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
                    while (true) {
                        val entry = zip.nextEntry ?: break
                        val name = entry.name
                        if (entry.isDirectory || !Regex("\\.(srt|ass|ssa|vtt)$", RegexOption.IGNORE_CASE).containsMatchIn(name)) continue
                        files += name to SubtitleParser.decodeRawBytes(readBounded(zip))
                    }
                }
            }
            val candidates = if (zipEp > 0) files.filter { !isWrongEpisodeTag(it.first, zipSeason, zipEp, true) } else files
            return candidates.sortedWith(SubtitleFileThenNameComparator(SubtitleFileRankComparator())).firstOrNull()?.second
        }

        /**
         * True when [label] names another episode (S01E05, 1x05, "Episode 5", "E05"). With
         * [checkSeason] an SxxEyy tag of another season counts as wrong as well.
         */
        fun isWrongEpisodeTag(label: String, season: Int, episode: Int, checkSeason: Boolean): Boolean {
            Regex("\\bS(\\d{1,2})\\s*E(\\d{1,3})\\b|\\b(\\d{1,2})x(\\d{2,3})\\b", RegexOption.IGNORE_CASE).find(label)?.let { m ->
                val s = (m.groupValues[1].ifEmpty { m.groupValues[3] }).toInt()
                val e = (m.groupValues[2].ifEmpty { m.groupValues[4] }).toInt()
                return e != episode || (checkSeason && s != season)
            }
            Regex("\\b(?:episode|eps?|e)\\.?\\s*0*(\\d{1,3})\\b(?!\\s*(?:-|s/d|to)\\s*\\d)", RegexOption.IGNORE_CASE).find(label)?.let { m ->
                return m.groupValues[1].toInt() != episode
            }
            return false
        }

        /** Release kind of a label and its rank bonus: BluRay and WEB-DL sync best, CAM worst. */
        fun classifyRelease(label: String): Pair<String, Int> {
            val l = label.lowercase()
            return when {
                Regex("blu-?ray|bdrip|brrip").containsMatchIn(l) -> "bluray" to 14
                Regex("web-?dl").containsMatchIn(l) -> "webdl" to 12
                Regex("webrip|web\\b").containsMatchIn(l) -> "webrip" to 10
                Regex("hdtv|pdtv").containsMatchIn(l) -> "hdtv" to 6
                Regex("dvdrip|dvd").containsMatchIn(l) -> "dvd" to 4
                Regex("\\b(?:cam|hdcam|ts|telesync|hdts)\\b").containsMatchIn(l) -> "cam" to -30
                else -> "other" to 0
            }
        }

        fun isMalayLabelOrCode(lang: String, rawLabel: String): Boolean {
            val code = lang.trim().lowercase()
            return code in setOf("ms", "may", "msa", "zsm", "malay") || rawLabel.contains("malay") || rawLabel.contains("melayu")
        }
    }
}

/** The same rule as searchSubtitlesResult's upsertExt, for searchSubtitleProviders. */
internal fun upsertExt(
    repository: SubtitleRepository,
    extMap: LinkedHashMap<String, SubtitleTrack>,
    combinedMap: LinkedHashMap<String, SubtitleTrack>,
    track: SubtitleTrack,
) {
    val key = repository.canonicalTrackKey(track)
    for (map in listOf(extMap, combinedMap)) {
        val current = map[key]
        if (current == null || track.score > current.score) map[key] = track
    }
}
