/*
 * Splits cues into batches and translates at most two batches at once in the caller's scope. It
 * joins the returned cues in batch order and reports how many batches succeeded out of the total.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.core.model.SubtitleCue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

internal class TranslateCueBatchesJob(
    private val cues: List<SubtitleCue>,
    private val batchSize: Int,
    private val batchTranslator: suspend (List<SubtitleCue>) -> Pair<List<SubtitleCue>, Boolean>,
){
    suspend operator fun invoke(scope: CoroutineScope): Triple<List<SubtitleCue>, Int, Int> {
        var successCount = 0
        // chunked rejects a size below 1. For example, 80 cues at 35 make batches of 35, 35 and
        // 10, which are grouped two, then one.
        val batches = cues.chunked(batchSize)
        val out = ArrayList<SubtitleCue>()
        // Batches are translated two at a time, with a short pause between groups.
        val groups = batches.chunked(2)
        for (gi in groups.indices) {
            val deferred = groups[gi].map { b ->
                scope.async { batchTranslator(b) }
            }
            // awaitAll keeps list order, and a batch's cues are appended even when that batch
            // reports failure.
            deferred.awaitAll().forEach { (batchCues, ok) ->
                if (ok) successCount++
                out.addAll(batchCues)
            }
            if (gi + 1 < groups.size) delay(160L)
        }
        return Triple(out, successCount, batches.size)
    }
}
