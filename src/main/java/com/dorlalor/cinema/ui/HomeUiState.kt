/*
 * Holds an immutable snapshot of the home screen: hero, trending and per-category lists, a top-ten
 * list, and the chosen trending and category filters.
 */
package com.dorlalor.cinema.ui

import com.dorlalor.cinema.core.model.MediaItem

/**
 * isLoading defaults to true, so a freshly built state already reads as loading.
 */
data class HomeUiState(
    val isLoading: Boolean = true,
    val error: String? = null,
    val heroItems: List<MediaItem> = emptyList(),
    val trendingAll: List<MediaItem> = emptyList(),
    val trendingMovies: List<MediaItem> = emptyList(),
    val trendingTv: List<MediaItem> = emptyList(),
    val trendingFilter: String = "all",
    val categoryFilter: String = "all",
    val animeList: List<MediaItem> = emptyList(),
    val movieList: List<MediaItem> = emptyList(),
    val drakorList: List<MediaItem> = emptyList(),
    val seriesList: List<MediaItem> = emptyList(),
    val top10List: List<MediaItem> = emptyList()
)
