/*
 * Holds search results split into anime, movie, drakor and series lists, each empty by default.
 */
package com.dorlalor.cinema.data

import com.dorlalor.cinema.core.model.MediaItem

data class SearchBundle(
    val anime:  List<MediaItem> = emptyList(),
    val movies: List<MediaItem> = emptyList(),
    val drakor: List<MediaItem> = emptyList(),
    val series: List<MediaItem> = emptyList(),
)
