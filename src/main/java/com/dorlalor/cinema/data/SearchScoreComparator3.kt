/*
 * Descending comparator on repository search score for the query; the score is recomputed for both
 * items on every comparison.
 */
package com.dorlalor.cinema.data

import com.dorlalor.cinema.core.model.MediaItem

class SearchScoreComparator3(private val repository: CatalogRepository, private val clean: String) : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int {
        return compareValues(repository.relevance(b, clean), repository.relevance(a, clean))
    }
}
