/*
 * Index-to-content-type function over the episode list whose result is always null.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.core.model.EpisodeItem

// Content type for each episode row; none is set.
internal class EpisodeIndexedNoKey(
    private val items: List<EpisodeItem>
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? {
        // An out-of-range index still throws here before null is reached.
        items[i]
        return null
    }
}
