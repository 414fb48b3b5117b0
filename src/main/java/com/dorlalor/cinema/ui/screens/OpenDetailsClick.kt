/*
 * Binds one media item to the open-details callback, giving a no-argument click handler.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.core.model.MediaItem

private class OpenDetailsClick(
    private val onOpenDetails: (MediaItem) -> Unit,
    private val item: MediaItem
) : () -> Unit {
    override fun invoke() = onOpenDetails(item)
}
