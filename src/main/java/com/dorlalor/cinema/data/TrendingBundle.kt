/*
 * Groups trending items into hero, all, movie and tv lists, each empty by default.
 */
package com.dorlalor.cinema.data

import com.dorlalor.cinema.core.model.MediaItem

data class TrendingBundle(
    val hero:   List<MediaItem> = emptyList(),
    val all:    List<MediaItem> = emptyList(),
    val movies: List<MediaItem> = emptyList(),
    val tv:     List<MediaItem> = emptyList(),
)
