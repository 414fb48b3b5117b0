/*
 * Passes cleanImdb straight to fetchYifySubtitles, adding no timeout or error handling.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.core.model.SubtitleTrack

private suspend fun SubtitleRepository.fetchYify(cleanImdb: String): List<SubtitleTrack> = fetchYifySubtitles(cleanImdb)
