/*
 * Wraps fetchYifySubtitles so that a failure or a timeout yields an empty list.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.core.model.SubtitleTrack
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun SubtitleRepository.fetchYifyWithTimeout(cleanImdb: String): List<SubtitleTrack> =
    runCatching {
        // Allows 4500 ms, 300 less than the fetchSubf2mSubtitles wrapper.
        withTimeoutOrNull(4500L) {
            fetchYifySubtitles(cleanImdb)
        }
    }.getOrNull().orEmpty()
