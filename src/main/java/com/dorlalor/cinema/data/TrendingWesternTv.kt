package com.dorlalor.cinema.data

import com.dorlalor.cinema.core.model.MediaItem

/**
 * Popular series in English, Spanish, French or German that first aired up to today,
 * with at least 50 votes and excluding genres 16, 10764 and 10767.
 */
internal suspend fun CatalogRepository.trendingWesternTv(today: String): List<MediaItem> =
    fetchTmdbList(
        "discover/tv?with_original_language=en|es|fr|de&without_genres=16,10764,10767&sort_by=popularity.desc&vote_count.gte=50&first_air_date.lte=$today&include_adult=false",
        kind = "tv",
    )
