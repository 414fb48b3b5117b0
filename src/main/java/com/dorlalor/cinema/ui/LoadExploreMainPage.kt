/*
 * Loads one catalog page for a category, page number, genre and sort, choosing the service call by
 * category.
 */
package com.dorlalor.cinema.ui

import com.dorlalor.cinema.data.CatalogPage
import kotlinx.coroutines.CoroutineScope

internal class LoadExploreMainPage(val reqCategory: String, val model: EnigmaViewModel, val targetPage: Int, val reqGenre: String, val reqSort: String) {
    /**
     * Any exception from the catalog call yields an empty CatalogPage instead of propagating.
     */
    suspend operator fun invoke(scope: CoroutineScope): CatalogPage = runCatching {
        // "drakor" and "drachin" reuse getSeriesPage with their own name as type, and any other
        // category, such as "tv", uses type "series".
        when (reqCategory) {
            "movie" -> model.services.catalog.getMoviesPage(targetPage, reqGenre, reqSort)
            "drakor" -> model.services.catalog.getSeriesPage(targetPage, reqGenre, reqSort, "drakor")
            "drachin" -> model.services.catalog.getSeriesPage(targetPage, reqGenre, reqSort, "drachin")
            "anime" -> model.services.catalog.getAnimePage(targetPage, reqGenre, reqSort)
            else -> model.services.catalog.getSeriesPage(targetPage, reqGenre, reqSort, "series")
        }
    }.getOrDefault(CatalogPage())
}
