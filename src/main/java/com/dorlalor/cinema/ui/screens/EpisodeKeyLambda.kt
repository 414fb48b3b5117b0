/*
 * Wraps a two-argument key function and an episode list so a list can look up keys by index alone.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.core.model.EpisodeItem

private class EpisodeKeyLambda(
    private val key: (Int, EpisodeItem) -> Any,
    private val items: List<EpisodeItem>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
