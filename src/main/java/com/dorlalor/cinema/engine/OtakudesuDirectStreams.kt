/*
 * Gathers direct stream candidates from an episode page: each pdrain download link is resolved in
 * its own IO coroutine while the mirror scrape runs alongside, and results are appended to the
 * caller's list, pdrain ones first, then the mirror one.
 */
package com.dorlalor.cinema.engine

import com.dorlalor.cinema.core.model.StreamCandidate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.jsoup.nodes.Document
import java.util.Locale

internal suspend fun CoroutineScope.collectOtakudesuDirectStreams(
    eDoc: Document,
    outStreams: MutableList<StreamCandidate>,
    extractors: Extractors,
    epLink: String
): Boolean? {
    // 1. Ekstraksi seluruh link download yg tertera
    val downloadLinks = eDoc.select(".download a")
    val jobs = mutableListOf<Deferred<StreamCandidate?>>()
    
    for (link in downloadLinks) {
        val textRaw = link.text().trim().lowercase(Locale.ROOT)
        val href = link.attr("href")
        
        if (textRaw.contains("pdrain") && href.startsWith("http")) {
            val resText = link.closest("li")?.select("strong")?.text()?.trim() ?: ""
            // A link whose list item has no strong label, or a blank one, is tagged "720p".
            val safeRes = resText.ifBlank { "720p" }
            
            // Spawn Coroutine terpisah
            jobs.add(async(Dispatchers.IO) { pdrainJob(safeRes, extractors, href) })
        }
    }

    // 2. Scraper mirror berjalan paralel
    val mirrorJob = async(Dispatchers.IO) { mirrorJob(eDoc, extractors, epLink) }

    // Tunggu semuanya jalan dan tarik hasilnya secara barengan.
    val pdrainStreams = jobs.awaitAll().filterNotNull()
    outStreams.addAll(pdrainStreams)
    
    // Returns null when the mirror yields nothing; otherwise the value returned by add for the
    // appended candidate.
    return mirrorJob.await()?.let { outStreams.add(it) }
}
