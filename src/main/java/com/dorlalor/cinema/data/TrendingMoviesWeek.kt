package com.dorlalor.cinema.data

import com.dorlalor.cinema.core.model.MediaItem

/** "Latest movies" — TMDB /trending/movie/week. */
internal suspend fun CatalogRepository.trendingMoviesWeek(): List<MediaItem> =
    fetchTmdbList("trending/movie/week", kind = "movie")
