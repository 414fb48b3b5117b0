/*
 * Resolves an episode page to one direct video stream. Matching mirror links are ranked by quality
 * and a nonce is fetched once. The top two are each posted to the AJAX endpoint, and the returned
 * HTML gives an embed page that is searched for a playback URL. Any failed step skips to the next
 * mirror, and null means none resolved.
 */
package com.dorlalor.cinema.engine

import android.util.Base64
import com.dorlalor.cinema.core.model.StreamCandidate
import org.json.JSONObject
import org.jsoup.nodes.Document
import kotlin.text.Charsets

suspend fun mirrorJob(
    eDoc: Document,
    extractors: Extractors,
    epLink: String
): StreamCandidate? {
    val desuLinks = eDoc.select(".mirrorstream a[data-content]").mapNotNull { a ->
        val qName = a.text().trim().lowercase()
        val ulClass = a.closest("ul")?.attr("class") ?: ""
        // Only mirrors whose label mentions desu are kept, excluding yourupload ones.
        if (!qName.contains("desu") || qName.contains("yourupload")) return@mapNotNull null
        // Quality comes from the enclosing list's class; when it parses to zero or less it
        // defaults to 480, so such links sort below 720.
        val qNum = MediaInspector.parseQualityNum(ulClass).takeIf { it > 0 } ?: 480
        qNum to a.attr("data-content")
    }.sortedWith(DescendingByFirst())
    
    if (desuLinks.isEmpty()) return null
    // A blank nonce aborts the whole job because every POST body needs it.
    val nonceVal = extractors.getOtakudesuNonce(epLink).takeIf { it.isNotBlank() } ?: return null

    // Only the two highest-quality mirrors are tried, which caps the network calls per episode.
    for ((resNum, b64) in desuLinks.take(2)) {
        val b64Decoded = runCatching { JSONObject(String(Base64.decode(b64, Base64.DEFAULT), Charsets.UTF_8)) }.getOrNull() ?: continue
        val encBody = "id=${extractors.enc(b64Decoded.optString("id"))}&i=${extractors.enc(b64Decoded.optString("i"))}&q=${extractors.enc(b64Decoded.optString("q"))}&nonce=${extractors.enc(nonceVal)}&action=2a3505c93b0035d3f455df82bf976b84"
        val tgtResp = runCatching { extractors.http.smartRequest("https://otakudesu.blog/wp-admin/admin-ajax.php", "POST", mapOf("Referer" to epLink), encBody, "application/x-www-form-urlencoded", 5000L).text() }.getOrNull() ?: continue
        val tgtJson = runCatching { JSONObject(tgtResp) }.getOrNull()
        val b64Data = tgtJson?.optString("data")?.takeIf { it.isNotBlank() } ?: continue
        val decoded = runCatching { String(Base64.decode(b64Data, Base64.DEFAULT), Charsets.UTF_8) }.getOrNull() ?: continue
        // The decoded payload is HTML; the first quoted src value is taken as the embed page.
        val src = Regex("""src=["']([^"']+)["']""").find(decoded)?.groupValues?.get(1) ?: continue
        
        val docHtml = runCatching { extractors.http.getText(src, mapOf("Referer" to "https://otakudesu.blog/"), 5000L) }.getOrNull() ?: continue
        // The URL is scraped from raw HTML, so escaped ampersands are restored before use.
        val videoUrl = Regex("""https://[^"'\s]+googlevideo\.com/videoplayback[^"'\s]+""").find(docHtml)?.value?.replace("&amp;", "&")
        
        if (!videoUrl.isNullOrBlank()) {
            return StreamCandidate(
                provider = "Otakudesu",
                name = "Otakudesu Direct (${resNum}p, Sub Indo)",
                rawUrl = videoUrl,
                url = videoUrl,
                kind = "mp4",
                quality = "${resNum}p",
                audioLang = "ja",
                headers = mapOf("Referer" to src),
            )
        }
    }
    return null
}
