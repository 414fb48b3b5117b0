/*
 * Turns a per-genre key function into an index-based one; an index outside items throws, as list
 * access does.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.core.model.GenreOption

private class GenreKeyAt(
    private val key: (GenreOption) -> Any,
    private val items: List<GenreOption>
) : (Int) -> Any {
    // Ambil kunci item pada indeks yang diminta
    override fun invoke(index: Int): Any = key(items[index])
}
