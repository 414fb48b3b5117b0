/*
 * Reads a local subtitle URI in a bounded read, then passes the bytes through maybeGunzipBytes and
 * decodeRawBytes. It parses them using the last path segment, or local.srt, as the name, and an
 * unopenable stream gives no cues.
 */
package com.dorlalor.cinema.subtitle

import android.content.ContentResolver
import android.net.Uri

internal suspend fun loadLocalSubtitle(
    contentResolver: ContentResolver,
    uri: Uri,
    repository: SubtitleRepository
): List<com.dorlalor.cinema.core.model.SubtitleCue> {
    val bytes = contentResolver.openInputStream(uri)?.use { stream ->
        SubtitleRepository.readBounded(stream)
    } ?: return emptyList()
    val decoded = SubtitleParser.decodeRawBytes(repository.maybeGunzipBytes(bytes))
    return SubtitleParser.parseToCues(decoded, uri.lastPathSegment ?: "local.srt")
}
