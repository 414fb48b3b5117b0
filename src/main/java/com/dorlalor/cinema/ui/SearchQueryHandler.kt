/*
 * Runs one search for a query and publishes loading and results into the model's search state.
 */
package com.dorlalor.cinema.ui

import com.dorlalor.cinema.data.SearchBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class SearchQueryHandler(val model: EnigmaViewModel, val scope: CoroutineScope) {
    suspend operator fun invoke(query: String) {
        // Trimming first means " a " counts as one character and clears the results.
        val q = query.trim()
        // Queries shorter than two characters clear the results instead of searching
        if (q.length < 2) {
            model._searchState.update { it.copy(isSearching = false, results = SearchBundle()) }
            return
        }
        model._searchState.update { it.copy(isSearching = true) }
        // Any failure in searchAll becomes an empty SearchBundle, so loading still ends with
        // isSearching false.
        val bundle = runCatching { model.services.catalog.searchAll(q) }.getOrDefault(SearchBundle())
        model._searchState.update { it.copy(isSearching = false, results = bundle) }
    }
}
