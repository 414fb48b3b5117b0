/*
 * Adapts the repository's translateOneBatch into a suspend call matching the batchTranslator
 * function shape the batch job uses.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.core.model.SubtitleCue

internal class TranslateOneBatchReference(
    private val receiver: SubtitleRepository,
){
    suspend operator fun invoke(list: List<SubtitleCue>): Pair<List<SubtitleCue>, Boolean> {
        return receiver.translateOneBatch(list)
    }
}
