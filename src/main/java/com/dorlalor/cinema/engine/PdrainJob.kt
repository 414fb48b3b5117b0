/*
 * Follows a download link with a small capped read and takes the file id from the final redirected
 * URL to build a direct file API stream. It returns null if the request fails or no id appears.
 */
package com.dorlalor.cinema.engine

import com.dorlalor.cinema.core.model.StreamCandidate

suspend fun pdrainJob(
    qTxt: String,
    extractors: Extractors,
    href: String
): StreamCandidate? {
    val finalRes = runCatching { extractors.http.smartRequest(href, timeoutMs = 4500L, maxBytes = 4096) }.getOrNull() ?: return null
    val idMatch = Regex("""pixeldrain\.com/u/([a-zA-Z0-9]+)""").find(finalRes.url) ?: return null
    // Unparsable quality text defaults to 720.
    val resNum = MediaInspector.parseQualityNum(qTxt).takeIf { it > 0 } ?: 720
    val fileUrl = "https://pixeldrain.com/api/file/${idMatch.groupValues[1]}"

    return StreamCandidate(
        provider = "Otakudesu",
        name = "Otakudesu Pdrain (${qTxt}, Sub Indo)",
        rawUrl = fileUrl,
        url = fileUrl,
        kind = "mp4",
        quality = "${resNum}p",
        audioLang = "ja",
        headers = mapOf("Referer" to "https://pixeldrain.com/"),
    )
}
