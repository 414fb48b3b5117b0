/*
 * Adapts a key function on a cast member into an index-based key by looking up the member first.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.core.model.CastMember

internal class CastKey(
    private val key: (CastMember) -> Any,
    private val items: List<CastMember>
) : (Int) -> Any {

    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
