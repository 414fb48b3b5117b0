/*
 * Builds EnigmaViewModel straight on the Robolectric application and checks its state flows after
 * real loads: the home catalog, explore filters and paging, search, and the details sheet with
 * favourites. The loads finish off the main thread, so each test polls with waitFor before it
 * reads a flow's value. Some steps set the model's private-looking _exploreState directly to force
 * a state that the served data would not reach on its own.
 */
package com.dorlalor.cinema.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dorlalor.cinema.StandIns
import com.dorlalor.cinema.core.model.MediaItem
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The view model's jobs as MainActivity creates it (EnigmaApp's services), against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
class EnigmaViewModelTest {
    init { StandIns.use() }

    /**
     * A fresh view model per test instance, because JUnit creates a new class instance for every
     * test method.
     */
    private val model = EnigmaViewModel(ApplicationProvider.getApplicationContext<Application>())

    /** Runs the main looper until [done] holds (the loads finish on OkHttp and IO threads). */
    private fun waitFor(what: String, done: () -> Boolean) {
        // Fifteen-second deadline; check throws IllegalStateException naming what was awaited once
        // it passes.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Drains the tasks queued on the paused main looper, where results from background
            // threads land in the state flows, then sleeps 10 ms before testing again.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * A getter, so each read sees the flow's current value rather than a snapshot.
     */
    private val explore get() = model.exploreState.value

    @Test
    fun homeCatalogFillsTheRowsAndTopTen() {
        waitFor("home") { !model.homeState.value.isLoading }
        val home = model.homeState.value
        assertNull(home.error)
        assertEquals("Protokol Bintang Jatuh", home.heroItems.first().title)
        // all{} is true on an empty list, so isNotEmpty is checked as well.
        assertTrue(home.animeList.all { it.type == "anime" } && home.animeList.isNotEmpty())
        assertTrue(home.movieList.isNotEmpty() && home.drakorList.all { it.type == "drakor" })
        // Top ten interleaves trending, anime, movies and drakor without repeating an item.
        assertEquals(home.top10List.distinctBy { it.type to it.id }, home.top10List)
        // The top-ten list must hold at least one item and no more than ten.
        assertTrue(home.top10List.size in 1..10)
    }

    @Test
    fun exploreCategoryGenreSortAndLoadMore() {
        model.openExploreForCategory("drachin")
        waitFor("drachin") { !explore.isLoading }
        // "drachin" keeps its own category on the SERIES tab.
        assertEquals(MainNavTab.SERIES, model.currentTab.value)
        // Exactly one drachin title is served, keeping its own type.
        assertEquals(listOf("drachin" to "Jade River Chronicles"), explore.items.map { it.type to it.title })

        // Tab, genre and sort each change the query; the wait below covers only the load that
        // finishes last.
        model.selectTab(MainNavTab.ANIME)
        model.setExploreGenre("Fantasy")
        model.setExploreSort("vote_average.desc")
        waitFor("anime") { !explore.isLoading }
        // Ordered by vote_average.desc, so Lanterns of Kiriyama comes ahead of Ember Knights.
        assertEquals(listOf("Lanterns of Kiriyama", "Ember Knights"), explore.items.map { it.title })

        // Load more asks for page 2; an empty page ends paging and frees the next append.
        model._exploreState.update { it.copy(hasMore = true) }
        // With hasMore forced true just above, a non-reset load asks for the following page
        // instead of replacing the list.
        model.loadExplore(reset = false)
        waitFor("page 2") { explore.page == 2 }
        // Page 2 is empty, so the list stays exactly as it was after page 1.
        assertEquals(listOf("Lanterns of Kiriyama", "Ember Knights"), explore.items.map { it.title })
        assertFalse(explore.isAppending)
        assertFalse(explore.hasMore)
    }

    @Test
    fun searchQueryGivesResults() {
        // "night" matches titles of several kinds, and the results are checked per bucket below.
        model.submitSearchNow("night")
        waitFor("search") { model.searchState.value.results.movies.isNotEmpty() }
        val night = model.searchState.value.results
        // split by kind; AniList hits carry their TMDB id
        assertEquals(listOf("Midnight Ledger"), night.movies.map { it.title })
        assertEquals(listOf("drakor"), night.drakor.map { it.type })
        // The anime hit is paired with its tmdbId, which is the part this check is about.
        assertEquals(listOf("Ember Knights" to "9501"), night.anime.map { it.title to it.tmdbId })
        assertTrue(night.series.isEmpty())
        assertFalse(model.searchState.value.isSearching)
        // One character clears the results instead of searching.
        model.submitSearchNow("n")
        waitFor("cleared") { model.searchState.value.results.movies.isEmpty() }
    }

    @Test
    fun openAndCloseDetailsAndToggleFavorite() {
        val item = MediaItem(id = "9101", title = "Starfall Protocol", type = "movie", source = "tmdb", tmdbMediaType = "movie")
        // Season 3 is requested here, yet selectedSeason is expected to be 1 once the details have
        // loaded.
        model.openDetails(item, season = 3)
        // isOpen is already true before the load completes; only isLoading is awaited.
        assertTrue(model.detailState.value.isOpen)
        waitFor("details") { !model.detailState.value.isLoading }
        assertEquals("Protokol Bintang Jatuh", model.detailState.value.details?.title)
        assertEquals(1, model.detailState.value.selectedSeason)

        // toggleFavorite returns true when it adds the item and false when it removes it, as the
        // second call shows.
        assertTrue(model.toggleFavorite(item))
        assertTrue(model.detailState.value.isFavorite)
        assertEquals(listOf("9101"), model.favorites.value.map { it.id })
        assertFalse(model.toggleFavorite(item))
        assertTrue(model.favorites.value.isEmpty())

        model.closeDetails()
        assertFalse(model.detailState.value.isOpen)
        // Closing also clears the source item, not only the open flag.
        assertNull(model.detailState.value.sourceItem)
    }
}
