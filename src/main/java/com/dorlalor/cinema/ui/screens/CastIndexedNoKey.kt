/*
 * Index-to-content-type function over the cast list that always yields null.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.core.model.CastMember

// Content type for each cast entry; none is set.
internal class CastIndexedNoKey(
    private val items: List<CastMember>
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? {
        // An index outside the list throws before null is returned.
        items[i]
        return null
    }
}
