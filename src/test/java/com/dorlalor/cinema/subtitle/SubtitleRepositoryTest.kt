/*
 * Runs SubtitleRepository against the sources set up by StandIns.use(): ranked search for a movie
 * and an episode, cue loading from several formats, a local file and translation to Indonesian.
 * searchMovie is the shared search call, and assertRanked holds every search result to the same
 * ranking rule. One test switches OpenSubtitlesRestStub.down on to take one source away, and
 * resets it in a finally block.
 */
package com.dorlalor.cinema.subtitle

import android.app.Application
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.dorlalor.cinema.StandIns
import com.dorlalor.cinema.core.model.SubtitleTrack
import com.dorlalor.cinema.core.network.EnigmaHttpClient
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.OpenSubtitlesRestStub

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SubtitleRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    // As core/ServiceLocator.kt builds it.
    private val repo = SubtitleRepository(EnigmaHttpClient(context.cacheDir))

    /**
     * Runs before each test, so every search starts after StandIns.use().
     */
    @Before
    fun standIns() { StandIns.use() }

    private fun searchMovie(imdbId: String? = "tt0133093") = runBlocking {
        // A movie is searched with season and episode 0, no extra list, an empty string and year
        // 1999.
        repo.searchSubtitlesResult("movie", false, imdbId, 0, 0, "The Matrix", emptyList(), "", "1999")
    }

    private fun assertRanked(tracks: List<SubtitleTrack>) {
        assertTrue(tracks.isNotEmpty())
        // sortedByDescending is stable, so the list equals its sorted copy only when scores never
        // rise along it; ties may stay in any order.
        assertEquals(tracks.sortedByDescending { it.score }, tracks)
        assertTrue(tracks.first().isIndo)
    }

    @Test
    fun searchingAMovieJoinsEverySourceRanked() {
        val tracks = searchMovie()
        assertRanked(tracks)
        assertEquals(setOf("OpenSubtitles", "Stremio", "YIFY", "Subf2m"), tracks.map { it.provider }.toSet())
        // The file both OpenSubtitles sources list counts once, and the Malay YIFY file not at all.
        assertEquals(1, tracks.count { it.url.contains("9001") })
        assertFalse(tracks.any { it.label.contains("BRRip") && !it.isIndo })
    }

    @Test
    fun searchingAnEpisodeKeepsItsTracksAndTheSeasonPackGivesItsFile() = runBlocking {
        // Season 1, episode 2.
        val tracks = repo.searchSubtitlesResult("series", false, "tt0903747", 1, 2, "Breaking Bad", emptyList(), "", "2008")
        assertRanked(tracks)
        assertFalse(tracks.any { it.url.contains("9103") })
        val pack = tracks.single { it.provider == "Subf2m" }
        // Loading the Subf2m season pack must give this episode's three cues.
        assertEquals(listOf("Sebut namaku.", "Kamu yang mengetuk pintu itu.", "Aku tidak takut."), repo.loadCues(pack).map { it.text })
    }

    @Test
    fun srtVttAssAndZippedTracksGiveCues() = runBlocking {
        val tracks = searchMovie()
        // The helper picks the first track that matches and loads its cues in its own runBlocking,
        // nested inside the test's.
        fun cues(pick: (SubtitleTrack) -> Boolean) = runBlocking { repo.loadCues(tracks.first(pick)) }
        val srt = cues { it.url.endsWith("/9001.gz") }
        assertEquals(4, srt.size)
        // The gzipped SRT's first cue starts at 1.0 s.
        assertEquals(1.0, srt[0].start, 1e-9)
        assertEquals("Tidak ada sendok.", srt[3].text)
        // A two-line cue keeps its line break as \n.
        assertEquals("What do you know\nabout the Matrix?", cues { it.url.endsWith("/file/9003") }[1].text)
        val ass = cues { it.url.endsWith("/file/9004") }
        // The ASS track yields two cues, the second with a line break and a comma in its text.
        assertEquals(listOf("Follow the white rabbit.", "There is no spoon,\nneo."), ass.map { it.text })
        assertEquals(12.0, ass[1].end, 1e-9)
        assertEquals("Ikuti kelinci putih.", cues { it.provider == "YIFY" }[0].text)
    }

    @Test
    fun aLocalFileLoads() = runBlocking {
        // 00:01:02.500 is 62.5 s, and the <b> tag must be stripped from the text.
        val file = File(context.cacheDir, "movie.vtt").apply { writeText("WEBVTT\n\n00:01:02.500 --> 00:01:04.000\nHalo <b>dunia</b>\n") }
        val cues = loadLocalSubtitle(context.contentResolver, Uri.fromFile(file), repo)
        assertEquals(62.5, cues.single().start, 1e-9)
        assertEquals("Halo dunia", cues.single().text)
    }

    @Test
    fun translatingAnEnglishTrackGivesIndonesian() = runBlocking {
        val english = searchMovie().first { it.url.endsWith("/9002.gz") }
        // needsTranslation must be set on the English track before translateSubtitle is called.
        assertTrue(english.needsTranslation)
        val cues = repo.translateSubtitle(english)
        assertEquals(listOf("Ikuti kelinci putih.", "Apa kamu tahu tentang Matrix?", "Aku tidak percaya ini.", "Tidak ada sendok."), cues.map { it.text })
        // Translation keeps the cue times: the second cue still starts at 4.0 s.
        assertEquals(4.0, cues[1].start, 1e-9)
        assertTrue(SubtitleParser.isValidIndonesianSubtitle(cues))
    }

    @Test
    fun aFailingSourceLeavesTheOthersAndATitleAloneStillSearches() {
        OpenSubtitlesRestStub.down = true
        // finally resets the flag even if the search throws, so later tests see OpenSubtitles up
        // again.
        val tracks = try { searchMovie() } finally { OpenSubtitlesRestStub.down = false }
        assertRanked(tracks)
        assertFalse(tracks.any { it.provider == "OpenSubtitles" })
        assertTrue(tracks.any { it.provider == "YIFY" } && tracks.any { it.provider == "Subf2m" })
        // Without an IMDb id only the title sources answer: Subf2m and the OpenSubtitles title query.
        assertEquals(setOf("OpenSubtitles", "Subf2m"), searchMovie(null).map { it.provider }.toSet())
    }
}
