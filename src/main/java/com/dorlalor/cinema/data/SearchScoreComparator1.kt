/*
 * Sorts media items by their repository search score against the query, descending, because b's
 * score is compared before a's.
 */
package com.dorlalor.cinema.data

import com.dorlalor.cinema.core.model.MediaItem

class SearchScoreComparator1(private val repository: CatalogRepository, private val clean: String) : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int {
        return compareValues(repository.relevance(b, clean), repository.relevance(a, clean))
    }
}
