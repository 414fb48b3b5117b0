/*
 * Binds one media item to the favorite-toggle callback, so each click toggles exactly that item.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.core.model.MediaItem

private class ToggleFavoriteClick(
    private val onToggleFavorite: (MediaItem) -> Unit,
    private val item: MediaItem
) : () -> Unit {
    override fun invoke() = onToggleFavorite(item)
}
