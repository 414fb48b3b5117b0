package com.dorlalor.cinema.engine

import android.app.Application
import com.dorlalor.cinema.StandIns
import com.dorlalor.cinema.core.ServiceLocator
import com.dorlalor.cinema.core.model.MediaItem
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.StubServer

/** StreamAggregator as core/ServiceLocator.kt builds it, against the stream-host stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StreamAggregatorTest {
    private val aggregator: StreamAggregator by lazy {
        StandIns.use()
        ServiceLocator(RuntimeEnvironment.getApplication()).streamAggregator
    }

    private val emberKnights = MediaItem(id = "5101", title = "Ember Knights", type = "anime", idMal = 60101, origLang = "ja", source = "anilist")

    @Test
    fun animeEpisodeRanksMegaplayHlsFirstThenOtakudesuFiles() = runBlocking {
        val payload = aggregator.resolveStreams(emberKnights, 1, 1)
        val first = payload.streams.single { it.provider == "Megaplay" }
        // HLS ranks ahead of the Otakudesu files
        assertTrue(payload.streams.indexOf(first) < payload.streams.indexOfFirst { it.provider == "Otakudesu" })
        assertEquals("hls", first.kind)
        // verified from the master playlist's best variant
        assertEquals("720p", first.verifiedRes)
        assertEquals(1280 to 720, first.width to first.height)
        assertEquals(0.0 to 88.0, first.introStartSec to first.introEndSec)
        assertTrue(first.rawUrl.endsWith("/hls/megaplay/60101/1/sub/master.m3u8"))
        assertTrue(payload.streams.all { it.url.startsWith("http://127.0.0.1:") && it.url != it.rawUrl })
        val otakudesu = payload.streams.filter { it.provider == "Otakudesu" }.map { it.rawUrl }
        assertEquals(3, otakudesu.size)
        assertEquals(2, otakudesu.count { it.startsWith("https://pixeldrain.com/api/file/") })
        assertTrue(otakudesu.any { it.contains("googlevideo.com/videoplayback?id=60101-1-") })
        val subs = payload.subtitles.map { it.provider to it.label }
        assertTrue(subs.containsAll(listOf("Megaplay" to "English", "Megaplay" to "Indonesian")))
        // the master's subtitle rendition, found while verifying
        assertTrue(payload.subtitles.any { it.sourceType == "hls" && it.url.endsWith("/subs/en.m3u8") })
        assertTrue(payload.subtitles.none { it.url.contains("thumbnails") })
    }

    @Test
    fun probedBytesAreReadPastADecoyImageAndAnMkvSeekHead() {
        // a GIF decoy starts with 0x47 like a TS packet, so only three synced packets count as aligned
        val ts = ByteArray(188 * 3) { if (it % 188 == 0) 0x47 else 0 }
        val (stripped, wasStripped) = MediaInspector.stripDecoyTsPrefix("GIF89a".toByteArray() + ByteArray(94) + ts)
        assertTrue(wasStripped)
        assertEquals(ts.size, stripped.size)
        // the SeekHead names the Tracks ID before the Tracks element itself
        fun hex(s: String) = s.split(" ").map { it.toInt(16).toByte() }.toByteArray()
        val mkv = hex("11 4D 9B 74 8E 4D BB 8B 53 AB 84 16 54 AE 6B 53 AC 81 13 16 54 AE 6B 93 AE 91 83 81 02 86 85") +
            "A_AAC".toByteArray() + hex("22 B5 9C 83") + "jpn".toByteArray()
        val track = MediaInspector.inspectMkvAudio(mkv)!!.single()
        assertEquals("A_AAC" to "jpn", track.codec to track.lang)
    }

    @Test
    fun aSourceThatFailsLeavesTheOthersResults() = runBlocking {
        // megaplay.buzz answers 500 for episode 3
        val payload = aggregator.resolveStreams(emberKnights, 1, 3)
        assertTrue(payload.streams.none { it.provider == "Megaplay" })
        assertEquals(3, payload.streams.count { it.provider == "Otakudesu" })
    }

    @Test
    fun koreanDramaEpisodeComesFromKissKhWithItsSubtitles() = runBlocking {
        val item = MediaItem(id = "9301", title = "Moonlit Bakery", type = "drakor", tmdbId = "9301", origLang = "ko", year = "2026")
        val payload = aggregator.resolveStreams(item, 1, 2)
        val kisskh = payload.streams.single { it.provider == "KissKH" }
        assertEquals("KissKH (KO)", kisskh.name)
        // "Moonlit Bakery" (7301), not "Moonlit Bakery (2011)"; episode ids are drama id * 1000 + number
        assertTrue(kisskh.rawUrl.endsWith("/hls/kisskh/7301002/720/index.m3u8"))
        // the picture size comes from the first segment's SPS
        assertEquals("720p", kisskh.verifiedRes)
        assertEquals(listOf("en", "id"), payload.subtitles.filter { it.provider == "KissKH" }.map { it.lang })
        assertEquals("ko", payload.origLang)
    }

    @Test
    fun movieIsAskedOnlyOfTheSourcesThatServeMovies() = runBlocking {
        val item = MediaItem(id = "9101", title = "Starfall Protocol", type = "movie", tmdbId = "9101", imdbId = "tt9100001", origLang = "en")
        val payload = aggregator.resolveStreams(item, 2, 5)
        assertEquals(1, payload.resolvedSeason)
        assertEquals("tt9100001", payload.imdbId)
        // Only the plugins' servers, verified: HLS (its first segment's SPS) ahead of the files.
        // Torrentio's entries are all dropped: MediaInspector.parseQualityNum's blanked literals
        // read every title as 2160p, above the 1080p limit.
        assertEquals(listOf("dahmermovies" to "1080p", "dahmermovies" to "720p", "streamflix" to "OK", "streamflix" to "OK", "uhdmovies" to "OK"),
            payload.streams.map { it.provider to it.verifiedRes })
        // An anime film (AniList format MOVIE) reaches the plugins as a film too: the stand-in
        // plugin reanime looks it up on TMDB under the media type it is handed
        aggregator.resolveStreams(MediaItem(id = "5104", title = "Lanterns of Kiriyama", type = "anime", idMal = 60104, origLang = "ja", source = "anilist"), 1, 1)
        assertTrue("api.themoviedb.org/3/movie/9104" in StubServer.requests)
    }
}
