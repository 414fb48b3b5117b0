/*
 * Checks NuvioQuickJsRunner built from the application context and an EnigmaHttpClient that caches
 * under the app's cache directory. Each test gets a fresh runner from runner(), which calls
 * StandIns.use() first. The tests then either run the plugins for one movie and compare the
 * streams they return, or warm the runner up and list the script files it left in the cache. The
 * last test checks that one plugin throwing and another waiting forever still leave the third
 * plugin's streams.
 */
package com.dorlalor.cinema.engine

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dorlalor.cinema.StandIns
import com.dorlalor.cinema.core.network.EnigmaHttpClient
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The plugin runner as core/ServiceLocator.kt builds it, on the stand-in plugins of stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NuvioQuickJsRunnerTest {

    /**
     * StandIns.use() runs before the runner is built, so every test's runner sees the same setup;
     * the client's cache directory is the cacheDir whose nuvio_cache folder the warm-up test
     * lists.
     */
    private fun runner(): NuvioQuickJsRunner {
        StandIns.use()
        val appContext = ApplicationProvider.getApplicationContext<Application>().applicationContext
        return NuvioQuickJsRunner(appContext, EnigmaHttpClient(appContext.cacheDir))
    }

    /**
     * Base URL that every expected stream URL and the Referer header below are built from.
     */
    private val site = "https://nuvio-site.example"

    @Test
    fun runPluginsForAMovieReturnsTheStreamsThePluginsComputed() = runBlocking {
        // runPlugins returns a pair; only its first part, the stream list, is checked, for id
        // 9101, type movie, season 1, episode 1, language en and year 2024.
        val (streams, _) = runner().runPlugins("9101", "movie", 1, 1, "en", "Starfall Protocol", false, "2024")
        // The whole list is compared, so the order matters too: streamflix's two streams, then
        // uhdmovies, then dahmermovies' two HLS streams.
        assertEquals(
            listOf(
                "streamflix|Starfall Protocol 1080p|1080p|$site/files/9101/1080p.mp4",
                "streamflix|Starfall Protocol 720p|720p|$site/files/9101/720p.mp4",
                "uhdmovies|Starfall Protocol|1080p|$site/files/9101/1080p.mp4",
                "dahmermovies|Starfall Protocol 1080p|1080p|$site/hls/9101/1080p.m3u8",
                "dahmermovies|Starfall Protocol 720p|720p|$site/hls/9101/720p.m3u8",
            ),
            streams.map { "${it.provider}|${it.name}|${it.quality}|${it.url}" }
        )
        assertEquals(mapOf("Referer" to "$site/"), streams.first().headers)
        // The last entry is an .m3u8 URL and must carry kind "hls".
        assertEquals("hls", streams.last().kind)
    }

    @Test
    fun warmUpKeepsThePluginScriptsTheRepositoriesServe() = runBlocking {
        runner().warmUp()
        // list() gives null when the folder is missing; orEmpty turns that into an empty array, so
        // the assertion fails with a message instead of a NullPointerException.
        val cached = File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "nuvio_cache").list().orEmpty()
        // Only the part after the last underscore is compared and the names are sorted, so any
        // prefix and the listing order are ignored.
        assertEquals(listOf("dahmermovies.js", "reanime.js", "streamflix.js", "uhdmovies.js"), cached.map { it.substringAfterLast('_') }.sorted())
    }

    @Test
    fun aPluginThatThrowsOrTimesOutLeavesTheOthersStreams() = runBlocking {
        // streamflix throws on the site's HTML 404, uhdmovies waits for a title that never gets ready.
        val (streams, _) = runner().runPlugins("9102", "movie", 1, 1, "en", "The Quiet Orchard", false, "2025")
        // Only dahmermovies' 720p HLS stream survives; the test finishes at all only because
        // runPlugins stops waiting on uhdmovies.
        assertEquals(
            listOf("dahmermovies|$site/hls/9102/720p.m3u8"),
            streams.map { "${it.provider}|${it.url}" }
        )
    }
}
