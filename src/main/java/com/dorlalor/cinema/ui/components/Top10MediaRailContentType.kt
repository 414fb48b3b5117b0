/*
 * Gives every rail index the same null content type after reading that index from the list.
 */
package com.dorlalor.cinema.ui.components

import com.dorlalor.cinema.core.model.MediaItem

fun Top10MediaRailContentType(
    items: List<MediaItem>,
): (Int) -> Any? = { index ->
    items[index]
    null
}
