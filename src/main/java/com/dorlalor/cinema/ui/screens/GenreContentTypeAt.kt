/*
 * Turns a per-genre content-type function into an index-based one, passing along a null result
 * unchanged.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.core.model.GenreOption

private class GenreContentTypeAt(
    private val contentType: (GenreOption) -> Any?,
    private val items: List<GenreOption>
) : (Int) -> Any? {
    // Ambil tipe konten item pada indeks yang diminta
    override fun invoke(index: Int): Any? = contentType(items[index])
}
