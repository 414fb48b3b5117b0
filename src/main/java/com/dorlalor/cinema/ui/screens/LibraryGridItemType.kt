/*
 * Supplies a content-type lookup for media grid items that always returns null.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.core.model.MediaItem

class LibraryGridItemType(
    private val items: List<MediaItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The value is discarded, but an out-of-range index still throws here.
        items[index]
        return null
    }
}
