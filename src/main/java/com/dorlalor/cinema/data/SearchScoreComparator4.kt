/*
 * Ranks items by repository search score for the query in reverse order, so the best match sorts
 * to the front.
 */
package com.dorlalor.cinema.data

import com.dorlalor.cinema.core.model.MediaItem

class SearchScoreComparator4(private val repository: CatalogRepository, private val clean: String) : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int {
        return compareValues(repository.relevance(b, clean), repository.relevance(a, clean))
    }
}
