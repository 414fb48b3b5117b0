/*
 * Reads the row at index, which throws if out of range, then returns null.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.core.model.MediaItem

private fun ExploreScreenGridContentType(items: List<List<MediaItem>>, index: Int): Any? {
    items[index]
    // Grid rows use no content type
    return null
}
