/*
 * Binds one media item to an open-details handler, producing a no-argument callback that forwards
 * that item.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.core.model.MediaItem

internal class HistoryOpenDetailsCallback(
    private val onOpenDetails: (MediaItem) -> Unit,
    private val item: MediaItem
) : () -> Unit {
    override fun invoke() {
        onOpenDetails(item)
    }
}
