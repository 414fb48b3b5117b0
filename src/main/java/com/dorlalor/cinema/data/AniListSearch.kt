/*
 * Returns the repository's AniList search results for the query text given at construction,
 * without further filtering.
 */
package com.dorlalor.cinema.data

import com.dorlalor.cinema.core.model.MediaItem
import kotlinx.coroutines.CoroutineScope

internal class AniListSearch(private val repository: CatalogRepository, private val clean: String) {
    suspend operator fun invoke(scope: CoroutineScope): List<MediaItem> {
        return repository.searchAniList(clean)
    }
}
