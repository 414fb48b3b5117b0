/*
 * Builds one explore-screen result from up to four concurrent catalog requests, all started before
 * any is awaited, and applies it in a single atomic state update. The main page always loads. The
 * extra rails load only on a reset with the default filter (blank genre, "popularity.desc"), and
 * the schedule loads only on a reset for anime or drakor. Because everything runs inside
 * coroutineScope, a failure in any request cancels the rest and propagates to the caller without
 * touching state; the loaders themselves turn a failed request into an empty result.
 */
package com.dorlalor.cinema.ui

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update

/**
 * Loads one explore page and, on reset, the new/popular rails and the schedule in parallel,
 * then merges them into [_exploreState] if the requested filters still match.
 */
internal suspend fun EnigmaViewModel.loadExplorePage(
    reset: Boolean,
    reqGenre: String,
    reqSort: String,
    reqCategory: String,
    targetPage: Int,
) = coroutineScope {
    // The loaders cover every category the view model produces ("series" and "drachin" too) and
    // turn a failed request into an empty page or rail.
    val mainD = async { LoadExploreMainPage(reqCategory, this@loadExplorePage, targetPage, reqGenre, reqSort)(this) }
    // Newest-first rail. It is null when not fetched, so the merge below keeps the previous
    // featuredNewItems.
    val newRailD = if (reset && reqGenre.isBlank() && reqSort == "popularity.desc") {
        async { NewRailLoader(reqCategory, this@loadExplorePage)() }
    } else null
    // Top-rated rail; when it comes back empty the merge falls back to the main page.
    val popRailD = if (reset && reqGenre.isBlank() && reqSort == "popularity.desc") {
        async { PopRailLoader(reqCategory, this@loadExplorePage)() }
    } else null
    // Day offset 0 matches the scheduleOffset reset below, and the result is a pair read as (days,
    // items).
    val schedD = if (reset && (reqCategory == "anime" || reqCategory == "drakor")) {
        async { SchedLoader(reqCategory, this@loadExplorePage)() }
    } else null

    // Awaited only after every request has been launched, so the total wait is the slowest call
    // rather than the sum of all of them.
    val page = mainD.await()
    val newItems = newRailD?.await()
    val popItems = popRailD?.await()
    val scheduleResult = schedD?.await()

    _exploreState.update { state ->
        if (state.category != reqCategory || state.genre != reqGenre || state.sort != reqSort) {
            // The filters changed while this load was running, so the response is stale and the
            // state is returned unchanged.
            return@update state
        }
        // The type prefix lets a movie and a series sharing an id both survive. distinctBy keeps
        // the first occurrence, so an item already listed from page 1 stays in place when page 2
        // repeats it.
        val mergedItems = if (reset) {
            page.items
        } else {
            (state.items + page.items)
                .distinctBy { "${it.type}_${it.id}" }
        }
        val newFeatured = newItems?.take(18) ?: state.featuredNewItems
        val popFeatured =
            when {
                // For example, when the top-rated rail comes back empty on a reset with default
                // filters, the first 18 main-page items become the popular rail.
                !popItems.isNullOrEmpty() -> popItems.take(18)
                reset && reqGenre.isBlank() && reqSort == "popularity.desc" ->
                    page.items.take(18)
                else -> state.featuredPopItems
            }
        state.copy(
            items = mergedItems,
            page = targetPage,
            hasMore = page.hasMore,
            isLoading = false,
            isAppending = false,
            featuredNewItems = newFeatured,
            featuredPopItems = popFeatured,
            animeSchedule = when {
                scheduleResult != null && (reqCategory == "anime" || reqCategory == "drakor") ->
                    scheduleResult.second
                // A reset to a category without a schedule clears stale schedule data, while
                // pagination keeps it.
                reset -> emptyList()
                else -> state.animeSchedule
            },
            scheduleDays = when {
                scheduleResult != null && (reqCategory == "anime" || reqCategory == "drakor") ->
                    scheduleResult.first
                reset -> emptyList()
                else -> state.scheduleDays
            },
            scheduleOffset = if (reset && (reqCategory == "anime" || reqCategory == "drakor")) 0 else state.scheduleOffset,
            error = if (reset && mergedItems.isEmpty()) {
                "Gagal memuat katalog ($reqCategory). Periksa koneksi lalu coba lagi."
            } else {
                // An error is set only on a reset with nothing to show; an empty later page just
                // ends paging through hasMore.
                null
            },
        )
    }
}
