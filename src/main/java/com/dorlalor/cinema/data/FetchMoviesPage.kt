/*
 * Builds a movie discover URL and a matching cache key, then hands the fetch to cached.
 */
package com.dorlalor.cinema.data

/** Browse a page of movies for the given genre and sort order, cached for ten minutes. */
internal suspend fun CatalogRepository.fetchMoviesPage(page: Int, genre: String, sort: String): CatalogPage {
    val url = CatalogRepository.buildDiscoverMoviesUrl(page, genre, sort, todayIso())
    // Every input is in the key, so pages 2 and 3 of one genre and sort get separate entries.
    val key = "movies_${page}_${genre}_${sort}"
    return cached(key, 600_000L, { it.items.isNotEmpty() }) {
        fetchTmdbPage(url, page, "movie")
    }
}
