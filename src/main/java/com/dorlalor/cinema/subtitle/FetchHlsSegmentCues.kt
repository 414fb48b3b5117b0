/*
 * Fetches one HLS subtitle segment, gunzips it if needed, decodes it and parses it into cues.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.core.model.SubtitleCue

internal suspend fun SubtitleRepository.fetchHlsSegmentCues(segUrl: String, headers: Map<String, String>): List<SubtitleCue> {
    // A network failure returns no cues instead of throwing.
    val seg = try {
        http.smartRequest(
            url = segUrl,
            headers = headers,
            timeoutMs = 5000,
            maxBytes = 1024 * 1024
        )
    } catch (_: Throwable) {
        return emptyList()
    }

    // Non-2xx responses, and bodies under 8 bytes, also yield no cues.
    if (seg.status !in 200..299 || seg.body.size < 8) return emptyList()

    val segRaw = maybeGunzipBytes(seg.body)
    val segText = SubtitleParser.decodeRawBytes(segRaw)
    return SubtitleParser.parseToCues(segText, segUrl)
}
