/*
 * Holds an immutable snapshot of the explore screen: category, genre and sort choices, paged item
 * lists, and a schedule section with its own offset, days and loading flag.
 */
package com.dorlalor.cinema.ui

import com.dorlalor.cinema.core.model.AnimeScheduleItem
import com.dorlalor.cinema.core.model.GenreOption
import com.dorlalor.cinema.core.model.MediaItem
import com.dorlalor.cinema.core.model.ScheduleDayInfo
import com.dorlalor.cinema.data.CatalogRepository

/**
 * Defaults begin at page one with more pages assumed, and the genre options match the default
 * anime category.
 */
data class ExploreUiState(
    val category: String = "anime",
    val genre: String = "",
    val sort: String = "popularity.desc",
    val genreOptions: List<GenreOption> = CatalogRepository.GENRES_ANIME,
    val featuredNewItems: List<MediaItem> = emptyList(),
    val featuredPopItems: List<MediaItem> = emptyList(),
    val items: List<MediaItem> = emptyList(),
    val page: Int = 1,
    val hasMore: Boolean = true,
    val isLoading: Boolean = false,
    val isAppending: Boolean = false,
    val animeSchedule: List<AnimeScheduleItem> = emptyList(),
    val scheduleOffset: Int = 0,
    val scheduleDays: List<ScheduleDayInfo> = emptyList(),
    val isScheduleLoading: Boolean = false,
    val error: String? = null
)
