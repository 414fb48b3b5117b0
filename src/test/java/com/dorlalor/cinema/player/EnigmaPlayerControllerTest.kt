/*
 * Drives EnigmaPlayerController under Robolectric with a ServiceLocator built on the test
 * Application after StandIns.use(). Each test opens a title and pumps the main looper through
 * idleUntil until the controller's state shows the streams or subtitles it waits for. It then
 * checks the playing URI, the requests StubServer logged, the prefs store or the audio processor's
 * output. setUp builds a fresh ServiceLocator and controller for every test, and tearDown releases
 * the controller.
 */
package com.dorlalor.cinema.player

import android.app.Application
import android.os.Looper
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import com.dorlalor.cinema.StandIns
import com.dorlalor.cinema.core.ServiceLocator
import com.dorlalor.cinema.core.model.MediaItem
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class EnigmaPlayerControllerTest {
    private lateinit var services: ServiceLocator
    private lateinit var controller: EnigmaPlayerController
    /** A title the stream-host stand-ins serve (stubs/data/streams.json) */
    private val show = MediaItem(id = "5101", title = "Ember Knights", type = "anime", idMal = 60101, origLang = "ja", source = "anilist")

    @Before fun setUp() {
        StandIns.use()
        val app = RuntimeEnvironment.getApplication() as Application
        services = ServiceLocator(app)
        controller = EnigmaPlayerController(app, services)
    }

    @After fun tearDown() = controller.release()

    /** Runs the main looper until [done] holds, letting background work (HTTP, loaders) finish. */
    private fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue("condition not reached", done())
    }

    /**
     * Calling toString on a null URI gives the text "null", so a missing media item makes the
     * comparison fail instead of throwing.
     */
    private fun playingUri() = controller.player?.currentMediaItem?.localConfiguration?.uri.toString()

    @Test fun tmdbFilmOpenedFromItsDetailsAsksTorrentioAndTheIdSubtitleSources() {
        // as the rails and search hand it over: no IMDb id; the details hold it
        val film = MediaItem(id = "9101", title = "Protokol Bintang Jatuh", type = "movie", source = "tmdb")
        // The details carry IMDb id tt9100001, which the film item lacks; passing them to
        // openMedia is what lets the Torrentio request name that id.
        val details = runBlocking { services.catalog.getDetails("movie", "9101", source = "tmdb") }!!
        controller.openMedia(film, 1, 1, details)
        idleUntil { controller.state.value.subtitleTracks.map { it.provider }.containsAll(listOf("OpenSubtitles", "Stremio", "YIFY")) }
        // StubServer.requests holds host and path without the scheme, which is the form matched
        // here.
        assertTrue("torrentio.strem.fun/sort=seeders/stream/movie/tt9100001.json" in StubServer.requests)
    }

    @Test fun failingServerFailsOverToTheNext() {
        controller.openMedia(show, 1, 1, null)
        // Waits for at least two streams, since failing over needs a second server.
        idleUntil { controller.state.value.streams.size >= 2 }
        assertTrue(controller.state.value.isOpen && !controller.state.value.isLoadingServers)
        val first = controller.state.value.streams[0].url
        assertEquals(first, playingUri())
        // The first server's stream can't be loaded: the player moves on to the second
        idleUntil(40_000) { controller.state.value.activeStreamIndex == 1 }
        assertEquals(controller.state.value.streams[1].url, playingUri())
        // The failover's one-off message goes away after a short while
        assertEquals("Server gagal — mencoba server lain", controller.state.value.toastMessage)
        idleUntil(40_000) { controller.state.value.toastMessage == null }
    }

    @Test fun subtitlePriorityAndAudioProfileSettingsTakeEffect() {
        services.prefs.updatePrefs { copy(subPriority = "en", audioProfile = "flat", audioNorm = false) }
        // Idling the main looper lets the controller pick up the changed prefs before its
        // processor is used directly.
        shadowOf(Looper.getMainLooper()).idle()
        // "flat" passes a 50 Hz tone through as it is ("cinema" would filter it)
        val p = controller.audioProcessor
        p.configure(AudioProcessor.AudioFormat(48_000, 1, C.ENCODING_PCM_16BIT))
        p.flush()
        // 4,800 samples make 0.1 s of a 50 Hz tone at 48 kHz.
        val tone = ShortArray(4_800) { (sin(2 * PI * 50 * it / 48_000) * 16_000).toInt().toShort() }
        val input = ByteBuffer.allocateDirect(tone.size * 2).order(ByteOrder.nativeOrder())
        tone.forEach { input.putShort(it) }
        input.flip()
        p.queueInput(input)
        val out = p.output.order(ByteOrder.nativeOrder()).asShortBuffer()
        // Every output sample may differ from its input by at most 1, which allows for rounding
        // only.
        assertTrue(tone.indices.all { kotlin.math.abs(out.get(it) - tone[it]) <= 1 })

        // "en" picks an English track first, though Indonesian ones are offered
        controller.openMedia(show, 1, 1, null)
        // Waits until a subtitle track has been chosen; Indonesian tracks must be among the
        // offered ones, yet the chosen one must not be Indonesian.
        idleUntil { controller.state.value.activeSubtitleTrack != null }
        assertTrue(controller.state.value.subtitleTracks.any { it.isIndo })
        assertFalse(controller.state.value.activeSubtitleTrack!!.isIndo)
    }

    @Test fun closePlayerSavesResumePositionAndHistory() {
        controller.openMedia(show, 1, 1, null)
        idleUntil { controller.state.value.streams.isNotEmpty() }
        // seekBy takes milliseconds; the resume position is read back in whole seconds, so 7,000
        // ms becomes 7.
        controller.seekBy(7_000)
        controller.closePlayer()
        assertFalse(controller.state.value.isOpen)
        // getResumePosition is keyed by id, type, season and episode.
        assertEquals(7L, services.prefs.getResumePosition(show.id, "anime", 1, 1))
        val entry = services.prefs.history.value.first()
        assertEquals(Triple(show.id, 1, 7L), Triple(entry.id, entry.episode, entry.watchedSeconds))
    }
}
