/*
 * Sorts media items by their repository search score against the query, descending, because b's
 * score is compared before a's. For example, an item scoring 7 sorts before one scoring 3, so
 * the best match comes first. The score is recomputed for both items on every comparison.
 */
package com.dorlalor.cinema.data

import com.dorlalor.cinema.core.model.MediaItem

class SearchScoreComparator(private val repository: CatalogRepository, private val clean: String) : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int {
        return compareValues(repository.relevance(b, clean), repository.relevance(a, clean))
    }
}
