/*
 * Immutable state for a media detail view: open and loading flags, the item and its details,
 * season and batch selection, favorite flag and countdown text.
 */
package com.dorlalor.cinema.ui

import com.dorlalor.cinema.core.model.MediaDetails
import com.dorlalor.cinema.core.model.MediaItem

/**
 * Every property has a default, so the no-argument constructor gives the closed, empty state with
 * season 1 and batch index 0; changes are made with copy().
 */
data class DetailUiState(
    val isOpen: Boolean = false,
    val isLoading: Boolean = false,
    val sourceItem: MediaItem? = null,
    val details: MediaDetails? = null,
    val selectedSeason: Int = 1,
    val selectedBatchIndex: Int = 0,
    val isFavorite: Boolean = false,
    val airingCountdownLabel: String = ""
)
