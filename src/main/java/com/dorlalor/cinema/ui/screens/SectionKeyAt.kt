/*
 * Generic index-to-key adapter that reads the item at an index and applies key to it.
 */
package com.dorlalor.cinema.ui.screens

private class SectionKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    // Ambil kunci item pada indeks yang diminta
    override fun invoke(index: Int): Any = key(items[index])
}
