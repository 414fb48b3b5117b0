/*
 * Loads every home row at the same time, then publishes them all in one state update. Five fetches
 * start in the caller's scope and all are awaited before the state is touched. If any await
 * throws, the update is never reached.
 */
package com.dorlalor.cinema.ui

import com.dorlalor.cinema.core.model.MediaItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update

internal suspend fun EnigmaViewModel.loadHomeCatalogBody(scope: CoroutineScope) {
    val trendD = scope.async { fetchHomeTrending() }
    val animeD = scope.async { loadAnimeHome() }
    val movieD = scope.async { loadMovieHome() }
    val drakorD = scope.async { loadDrakorHome() }
    val seriesD = scope.async { fetchHomeSeries() }
    // Awaiting in a fixed order only orders the reads, because all five fetches are already
    // running.
    val bundle = trendD.await()
    val anime = animeD.await()
    val movies = movieD.await()
    val drakor = drakorD.await()
    val series = seriesD.await()
    // Interleave the rows position by position, skipping duplicates, up to 10 items.
    val merged = buildList<MediaItem> {
        // Series is left out of the merge, and each round takes from trending, anime, movies, then
        // drakor.
        val lists = listOf(bundle.all, anime, movies, drakor)
        // Only indexes 0 to 9 are tried, so short or overlapping lists give fewer than ten items.
        for (i in 0 until 10) {
            if (size >= 10) break
            for (list in lists) {
                if (size >= 10) break
                val item = list.getOrNull(i) ?: continue
                // A duplicate needs both id and type to match, so equal ids with different types
                // both stay.
                if (none { it.id == item.id && it.type == item.type }) add(item)
            }
        }
    }
    // Drakor and series are not checked, so empty core rows set the error even when those two rows
    // have items.
    val allEmpty = bundle.all.isEmpty() && bundle.hero.isEmpty() && anime.isEmpty() && movies.isEmpty()
    _homeState.update {
        it.copy(
            isLoading = false,
            error = if (allEmpty) "Gagal memuat katalog. Periksa koneksi internet Anda." else null,
            heroItems = bundle.hero,
            trendingAll = bundle.all,
            trendingMovies = bundle.movies,
            trendingTv = bundle.tv,
            animeList = anime,
            movieList = movies,
            drakorList = drakor,
            seriesList = series,
            top10List = merged,
        )
    }
}
