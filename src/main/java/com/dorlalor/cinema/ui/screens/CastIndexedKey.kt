/*
 * Index-only key lookup over the cast list, passing both index and member to the given key
 * function.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.core.model.CastMember

internal class CastIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<CastMember>
) : (Int) -> Any {

    override fun invoke(i: Int): Any {
        return key(i, items[i])
    }
}
