/*
 * Loads every track in preferredPool concurrently on the IO dispatcher in the caller's scope and
 * returns the cues keyed by track URL.
 */
package com.dorlalor.cinema.player

import com.dorlalor.cinema.core.model.SubtitleCue
import com.dorlalor.cinema.core.model.SubtitleTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal class PrefetchSubtitles(private val preferredPool: List<SubtitleTrack>, private val controller: EnigmaPlayerController) {
    suspend fun run(scope: CoroutineScope): Map<String, List<SubtitleCue>> {
        return preferredPool.map { track ->
            scope.async(Dispatchers.IO) {
                PrefetchSubtitleTask(controller, track).load()
            }
        }.awaitAll().filter { it.second.size >= 8 }.toMap()
    }
}
