/*
 * A page of media items; empty, with no further pages, by default.
 */
package com.dorlalor.cinema.data

import com.dorlalor.cinema.core.model.MediaItem

data class CatalogPage(
    val items: List<MediaItem> = emptyList(),
    val hasMore: Boolean = false,
)
