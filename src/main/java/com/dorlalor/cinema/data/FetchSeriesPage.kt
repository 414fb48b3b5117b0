/*
 * Builds a series discover URL, maps the bucket to an item kind and fetches through cached under a
 * key of all four inputs.
 */
package com.dorlalor.cinema.data

/** Browse a page of series for a bucket: drakor, drachin, or general TV. Cached for ten minutes. */
internal suspend fun CatalogRepository.fetchSeriesPage(
    page: Int, genre: String, sort: String, bucket: String
): CatalogPage {
    val url = CatalogRepository.buildDiscoverSeriesUrl(page, genre, sort, bucket, todayIso())
    // Any bucket other than drakor or drachin, including an empty one, is tagged tv.
    val kind = when (bucket) {
        "drakor" -> "drakor"
        "drachin" -> "drachin"
        else -> "tv"
    }
    val key = "series_${bucket}_${page}_${genre}_${sort}"
    return cached(key, 600_000L, { it.items.isNotEmpty() }) {
        fetchTmdbPage(url, page, kind)
    }
}
