/*
 * Runs up to five subtitle provider searches at once in the caller's coroutine scope, starting
 * each one only when its inputs are present. A provider that throws gives an empty list, so one
 * failure does not stop the others. The results are joined in a fixed order and each track goes to
 * upsertExt with both maps. That order holds however fast each search finishes.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.core.model.SubtitleTrack

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.searchSubtitleProviders(
    cleanImdb: String?,
    imdbNum: String?,
    isMovie: Boolean,
    title: String?,
    repository: SubtitleRepository,
    season: Int,
    episode: Int,
    type: String?,
    altTitle: String?,
    year: String?,
    extMerged: LinkedHashMap<String, SubtitleTrack>,
    merged: LinkedHashMap<String, SubtitleTrack>,
) {
    // Both REST searches need cleanImdb and imdbNum to be non-null. Otherwise the deferred is null
    // and adds an empty list to the joined results.
    val restIdD = if (cleanImdb != null && imdbNum != null) {
        async {
            // runCatching turns any exception from this search into an empty list, so its await
            // below does not throw.
            runCatching {
                fetchRestIndonesian(repository, imdbNum, isMovie, season, episode)
            }.getOrDefault(emptyList())
        }
    } else {
        null
    }

    val restEnD = if (cleanImdb != null && imdbNum != null) {
        async {
            runCatching {
                fetchRestEnglish(repository, imdbNum, isMovie, season, episode)
            }.getOrDefault(emptyList())
        }
    } else {
        null
    }

    // The Stremio search needs only cleanImdb, so it can run even when imdbNum is null.
    val stremD = if (cleanImdb != null) {
        async {
            runCatching {
                repository.fetchStremio(cleanImdb, isMovie, season, episode, type.orEmpty())
            }.getOrDefault(emptyList())
        }
    } else {
        null
    }

    // The Yify search runs only for movies. For a series it is skipped even when cleanImdb is
    // present.
    val yifyD = if (isMovie && cleanImdb != null) {
        async {
            runCatching {
                repository.fetchYifyWithTimeout(cleanImdb)
            }.getOrDefault(emptyList())
        }
    } else {
        null
    }

    // A null or blank title skips this search, which works from the title, alternate title and
    // year rather than an IMDb id.
    val subf2mD = if (!title.isNullOrBlank()) {
        async {
            runCatching {
                repository.fetchSubf2mWithTimeout(title, altTitle.orEmpty(), year.orEmpty(), isMovie, season, episode)
            }.getOrDefault(emptyList())
        }
    } else {
        null
    }

    // Các provider chạy song song, kết quả được gộp theo thứ tự cố định.
    val allResults = (restIdD?.await() ?: emptyList()) +
        (restEnD?.await() ?: emptyList()) +
        (stremD?.await() ?: emptyList()) +
        (yifyD?.await() ?: emptyList()) +
        (subf2mD?.await() ?: emptyList())

    // Tracks reach upsertExt in the joined order: REST id, REST en, Stremio, Yify, then Subf2m.
    for (track in allResults) {
        upsertExt(repository, extMerged, merged, track)
    }
}
