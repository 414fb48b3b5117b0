package com.dorlalor.cinema.data

import com.dorlalor.cinema.core.model.MediaItem

/** Drakor (Korean dramas) shelf: first page of popular series from getSeries. */
internal suspend fun CatalogRepository.trendingDrakor(): List<MediaItem> =
    getSeries(page = 1, genre = "", sort = "popular", bucket = "drakor")
