/*
 * Looks up the item at the given index and always returns null as the content type.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.core.model.EpisodeItem

private class EpisodeContentTypeLambda(
    private val items: List<EpisodeItem>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = items[i].let { null }
}
