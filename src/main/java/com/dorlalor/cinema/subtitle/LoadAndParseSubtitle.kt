/*
 * Downloads a subtitle track with its merged headers, unpacks a zip or gzip body if needed, and
 * turns the text into cues. It hands HLS playlists to the segment loader and sends everything else
 * to the plain subtitle parser.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.core.model.SubtitleCue
import com.dorlalor.cinema.core.model.SubtitleTrack
import kotlinx.coroutines.coroutineScope

internal suspend fun SubtitleRepository.loadAndParseSubtitle(track: SubtitleTrack): List<SubtitleCue> {
    val implicit = SubtitleRepository.getImplicitHeaders(track.url)
    // The track's own headers override implicit ones that share a key.
    val mergedHeaders = implicit + track.headers

    val resp = http.smartRequest(
        url = track.url,
        headers = mergedHeaders,
        timeoutMs = 9500L,
        maxBytes = 4 * 1024 * 1024
    )
    // Failed responses, and bodies under 12 bytes, yield no cues.
    if (resp.status !in 200..299 || resp.body.size < 12) return emptyList()

    // A zip archive is searched for the file matching the season and episode. A null result means
    // the body is decoded as raw, possibly gzipped, text.
    val zipLoaded = SubtitleRepository.extractSubtitleFromZipBytes(resp.body, track.zipSeason, track.zipEp)
    val text = zipLoaded ?: SubtitleParser.decodeRawBytes(maybeGunzipBytes(resp.body))

    // A playlist is recognised either by its header or by a .m3u8 URL whose text has segment
    // entries.
    val looksHls =
        text.trimStart().startsWith("#EXTM3U") ||
        (track.url.contains(".m3u8", ignoreCase = true) && text.contains("#EXTINF:"))

    return if (looksHls) {
        coroutineScope { loadHlsVttPlaylistCues(text, track.url, this@loadAndParseSubtitle, mergedHeaders) }
    } else {
        SubtitleParser.parseToCues(text, track.url)
    }
}
