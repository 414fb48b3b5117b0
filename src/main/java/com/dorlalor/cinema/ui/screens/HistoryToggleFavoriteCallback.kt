/*
 * Binds one media item to a favorite-toggle handler; each call of the resulting no-argument
 * callback forwards that same item.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.core.model.MediaItem

internal class HistoryToggleFavoriteCallback(
    private val onToggleFavorite: (MediaItem) -> Unit,
    private val item: MediaItem
) : () -> Unit {
    override fun invoke() {
        onToggleFavorite(item)
    }
}
