/*
 * Turns a key function of index and item into one of index alone by looking up the episode.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.core.model.EpisodeItem

internal class EpisodeIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<EpisodeItem>
) : (Int) -> Any {

    override fun invoke(i: Int): Any {
        return key(i, items[i])
    }
}
