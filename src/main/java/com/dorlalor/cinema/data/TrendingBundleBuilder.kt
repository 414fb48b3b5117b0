/*
 * Starts five catalog fetches concurrently in the caller's scope, then awaits them and merges the
 * lists into the four sections of a TrendingBundle.
 */
package com.dorlalor.cinema.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class TrendingBundleBuilder(private val repository: CatalogRepository, private val today: String) {
    suspend operator fun invoke(scope: CoroutineScope): TrendingBundle {
        val blockbusters = scope.async { repository.trendingBlockbusters(today) }
        val moviesWeek = scope.async { repository.trendingMoviesWeek() }
        val westernTv = scope.async { repository.trendingWesternTv(today) }
        val drakor = scope.async { repository.trendingDrakor() }
        val anime = scope.async { repository.trendingAnime() }
        // Blockbusters without a backdrop are dropped here, so no section ever receives them.
        val blockbustersList = blockbusters.await().filter { it.backdrop.isNotBlank() }
        // Deduplicated by id alone, whereas the other sections key on type and id.
        val movieItems = (blockbustersList + moviesWeek.await()).distinctBy { it.id }
        val westernTvList = westernTv.await()
        val drakorList = drakor.await()
        val animeList = anime.await()
        // The movie fallback applies only when both blockbusters and anime are empty; then up
        // to 5 weekly movies become the hero.
        val heroItems = (blockbustersList.take(5) + animeList.take(3)).ifEmpty {
            (movieItems.take(5) + animeList.take(3))
        }.distinctBy { "${it.type}_${it.id}" }.take(8)
        val tvItems = (westernTvList + drakorList + animeList)
            .distinctBy { "${it.type}_${it.id}" }
        val latestItems = (
            blockbustersList.take(8) +
                animeList.take(8) +
                drakorList.take(6) +
                westernTvList.take(6)
            ).distinctBy { "${it.type}_${it.id}" }

        return TrendingBundle(
            heroItems,
            latestItems,
            movieItems,
            tvItems
        )
    }
}
