/*
 * Holds one cue batch and a translator function; run() passes the batch to it and returns its
 * result unchanged.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.core.model.SubtitleCue

private class TranslateCueBatchTask(
    private val batchTranslator: suspend (List<SubtitleCue>) -> Pair<List<SubtitleCue>, Boolean>,
    private val batch: List<SubtitleCue>,
) {
    suspend fun run(): Pair<List<SubtitleCue>, Boolean> = batchTranslator(batch)
}
