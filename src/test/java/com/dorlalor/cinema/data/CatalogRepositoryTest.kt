package com.dorlalor.cinema.data

import com.dorlalor.cinema.StandIns
import com.dorlalor.cinema.core.network.EnigmaHttpClient
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The catalog jobs through CatalogRepository as core/ServiceLocator builds it, against the stand-ins of stubs/. */
class CatalogRepositoryTest {
    init { StandIns.use() }

    private val catalog = CatalogRepository(EnigmaHttpClient(Files.createTempDirectory("http").toFile()))

    @Test
    fun homeTrendingMergesBlockbustersAnimeAndSeries() = runBlocking {
        val bundle = catalog.getTrending()
        // Released movies with 250+ votes by popularity (Indonesian titles where TMDB has them), then the top 3 trending anime.
        assertEquals(
            listOf("movie" to "Protokol Bintang Jatuh", "movie" to "Midnight Ledger", "movie" to "Lanterns of Kiriyama",
                "movie" to "The Quiet Orchard", "anime" to "Ember Knights", "anime" to "Starlit Academy", "anime" to "Lanterns of Kiriyama"),
            bundle.hero.map { it.type to it.title },
        )
        assertEquals(listOf("9101", "9103", "9104", "9102"), bundle.movies.map { it.id })
        // Western series, then Korean dramas, then anime; the unreleased Orbit Chef stays out.
        assertEquals(listOf("tv", "tv", "drakor", "drakor"), bundle.tv.take(4).map { it.type })
        assertEquals(setOf("5101", "5102", "5104", "5105", "5103"), bundle.tv.filter { it.type == "anime" }.map { it.id }.toSet())
    }

    @Test
    fun explorePagesFilterByGenreAndSort() = runBlocking {
        val drakor = catalog.getSeriesPage(1, "", "vote_average.desc", "drakor")
        assertEquals(listOf("9301", "9302"), drakor.items.map { it.id })
        assertEquals(false, drakor.hasMore)
        assertEquals(listOf("Midnight Ledger"), catalog.getMovies(1, "80", "popularity.desc").map { it.title })
        // The upcoming movie is left out of the newest-first rail.
        assertEquals("Midnight Ledger", catalog.getMovies(1, "", "primary_release_date.desc").first().title)
    }

    @Test
    fun searchGivesAniListHitsTheirTmdbIdAndKeepsAnimeFilmsOutOfMovies() = runBlocking {
        val lanterns = catalog.searchAll("lanterns")
        assertEquals(listOf("anilist" to "9104"), lanterns.anime.map { it.source to it.tmdbId })
        assertTrue(lanterns.movies.isEmpty())
    }

    @Test
    fun detailsOfAMovieAndOfAKoreanDrama() = runBlocking {
        val movie = catalog.getDetails("movie", "9101", 1, "tmdb", "movie")!!
        assertEquals("Protokol Bintang Jatuh", movie.title)
        assertEquals("13+", movie.ageRating)
        assertEquals("124 Menit", movie.runtime)
        assertEquals("tt9100001", movie.imdbId)
        assertEquals(listOf("Action", "Science Fiction"), movie.genres)
        assertEquals("Cmdr. Ilsa Vane", movie.cast.first().character)
        // No recommendation shares a genre, so the similar (same language) titles stand in.
        assertEquals(setOf("The Quiet Orchard", "Midnight Ledger"), movie.similar.map { it.title }.toSet())
        // The Hangul Indonesian title gives way to the English one; episodes up to today are released.
        val drama = catalog.getDetails("drakor", "9301", 1)!!
        assertEquals("Moonlit Bakery", drama.title)
        assertEquals(16, drama.episodes.size)
        assertEquals(4, drama.episodes.count { it.released })
    }

    @Test
    fun detailsOfAnAnimeFindTheTmdbSeasonOrSynthesizeEpisodes() = runBlocking {
        // AniList's entry is the second cour; its start year picks TMDB season 2.
        val starlit = catalog.getDetails("anime", "5102", 1, "anilist", "tv")!!
        assertEquals("9502", starlit.tmdbId)
        assertEquals(2, starlit.currentSeason)
        assertEquals(listOf(1, 2), starlit.seasons.map { it.seasonNumber })
        assertEquals(5, starlit.episodes.count { it.released })
        assertEquals(60102, starlit.idMal)
        // Without any TMDB match the finished show's episodes come from AniList's count.
        val hollow = catalog.getDetails("anime", "5103", 1, "anilist", "tv")!!
        assertEquals(null, hollow.tmdbId)
        assertEquals(13, hollow.episodes.size)
        assertEquals("Mystery", hollow.genres.first())
    }

    @Test
    fun scheduleOfTodayForAnimeAndKoreanDramas() = runBlocking {
        val (days, anime) = catalog.getAnimeSchedule(0)
        assertEquals(listOf(0), days.filter { it.isActive && it.isToday }.map { it.offset })
        assertEquals(listOf("Starlit Academy" to 5, "Ember Knights" to 6), anime.map { it.media.title to it.episode })
        assertEquals(listOf("00:30 WIB", "22:30 WIB"), anime.map { it.airingTimeWib })
        assertEquals(listOf("9301" to 4), catalog.getDrakorSchedule(0).second.map { it.media.id to it.episode })
        assertEquals(listOf("9302" to 3), catalog.getDrakorSchedule(1).second.map { it.media.id to it.episode })
    }

    @Test
    fun failedPagesGiveEmptyListsAndAreNotCached() = runBlocking {
        System.setProperty("enigma.stubHost", "127.0.0.1:1")
        try {
            assertTrue(catalog.getMovies(1, "", "popularity.desc").isEmpty())
            assertTrue(catalog.getAnime(1, "", "popularity.desc").isEmpty())
            assertTrue(catalog.getAnimeSchedule(0).second.isEmpty())
        } finally {
            StandIns.use()
        }
        assertEquals("Protokol Bintang Jatuh", catalog.getMovies(1, "", "popularity.desc").first().title)
        assertEquals("Ember Knights", catalog.getAnime(1, "", "popularity.desc").first().title)
    }
}
