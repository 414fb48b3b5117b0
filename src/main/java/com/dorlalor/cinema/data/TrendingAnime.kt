package com.dorlalor.cinema.data

import com.dorlalor.cinema.core.model.MediaItem

/** Anime shelf: first page of getAnime sorted by TRENDING_DESC. */
internal suspend fun CatalogRepository.trendingAnime(): List<MediaItem> =
    getAnime(page = 1, sort = "TRENDING_DESC")
