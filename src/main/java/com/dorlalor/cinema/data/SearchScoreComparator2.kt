/*
 * Highest search score first: comparing b's score to a's puts an item scoring 7 before one scoring
 * 3.
 */
package com.dorlalor.cinema.data

import com.dorlalor.cinema.core.model.MediaItem

class SearchScoreComparator2(private val repository: CatalogRepository, private val clean: String) : Comparator<MediaItem> {
    override fun compare(a: MediaItem, b: MediaItem): Int {
        return compareValues(repository.relevance(b, clean), repository.relevance(a, clean))
    }
}
