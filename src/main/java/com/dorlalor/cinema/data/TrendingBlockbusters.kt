package com.dorlalor.cinema.data

import com.dorlalor.cinema.core.model.MediaItem

/** Popular movies released from 2018 up to today with at least 250 votes. */
internal suspend fun CatalogRepository.trendingBlockbusters(today: String): List<MediaItem> =
    fetchTmdbList(
        "discover/movie?sort_by=popularity.desc&primary_release_date.gte=2018-01-01" +
            "&primary_release_date.lte=$today&vote_count.gte=250&include_adult=false",
        kind = "movie",
    )
