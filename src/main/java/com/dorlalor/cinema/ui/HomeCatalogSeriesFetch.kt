/*
 * Fetches page one of series from the catalog, sorted by descending popularity.
 */
package com.dorlalor.cinema.ui

import com.dorlalor.cinema.core.model.MediaItem

internal suspend fun EnigmaViewModel.fetchHomeSeries(): List<MediaItem> =
    services.catalog.getSeries(1, "", "popularity.desc", "series")
