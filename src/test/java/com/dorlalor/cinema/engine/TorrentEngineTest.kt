package com.dorlalor.cinema.engine

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dorlalor.cinema.StandIns
import com.dorlalor.cinema.core.network.EnigmaHttpClient
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.libtorrent4j.LibTorrent
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SessionParams
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.swig.settings_pack
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.TorrentStub

/**
 * libtorrent4j ships its native library for x86_64 Linux only. Where it loads, the engine streams
 * the stand-in's torrent from the stand-in's seeding session; elsewhere the same calls are checked
 * for what the engine does without a session.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TorrentEngineTest {
    private val context get() = ApplicationProvider.getApplicationContext<Application>()
    private val stubHost = "127.0.0.1:${StandIns.use()}"
    private val engine = TorrentEngine(context, EnigmaHttpClient(context.cacheDir))
    private val native = runCatching { LibTorrent.version() }.isSuccess
    private val sample = TorrentStub.file.readBytes()
    private val hash = TorrentStub.infoHashHex.uppercase()

    /** as TorrentioStreams builds it: the shared trackers, then the entry's own (the stand-in's) */
    private val magnet = "magnet:?xt=urn:btih:$hash&dn=Sample" +
        (TorrentEngine.TRACKERS + "http://$stubHost/announce").joinToString("") { "&tr=" + URLEncoder.encode(it, "UTF-8") }

    companion object {
        /**
         * Under the stand-in setting the engine's own session already stays on loopback (no DHT,
         * LSD, UPnP or NAT-PMP); the tests hand it one of their own, with the engine's announce
         * settings, for two reasons. One for the whole run: a stopped session's alert thread can
         * outlive it. TCP only: a second uTP connection between the same two loopback ports is
         * dropped.
         */
        private val loopbackSession by lazy {
            val sp = SettingsPack().listenInterfaces("127.0.0.1:0")
            sp.setEnableDht(false)
            sp.setEnableLsd(false)
            sp.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), false)
            sp.setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), false)
            sp.setBoolean(settings_pack.bool_types.announce_to_all_trackers.swigValue(), true)
            sp.setBoolean(settings_pack.bool_types.announce_to_all_tiers.swigValue(), true)
            sp.setBoolean(settings_pack.bool_types.enable_outgoing_utp.swigValue(), false)
            SessionManager(false).apply { start(SessionParams(sp)) }
        }
    }

    @Before
    fun useLoopbackSession() {
        if (native) engine.session = loopbackSession
    }

    @After
    fun stopAll() {
        runBlocking { engine.stopAll() }
    }

    private fun prepare() = runBlocking { engine.prepareStream(magnet, hash, null, null, "Sample") }

    @Test
    fun prepareStreamAndReadRangeReturnTheFilesBytes() {
        val active = prepare()
        if (!native) {
            // no session: null, and no foreground service left running
            assertNull(active)
            assertNull(shadowOf(context).nextStartedService)
            assertFalse(engine.hasActiveDownload())
            return
        }
        assertNotNull(active!!)
        assertEquals(sample.size.toLong(), active.fileSize)
        assertArrayEquals(sample, runBlocking { engine.readRange(active, 0, sample.size) })
        // across the first piece boundary (16 KiB pieces), and at the end of the file
        assertArrayEquals(sample.copyOfRange(16_000, 17_000), runBlocking { engine.readRange(active, 16_000, 1_000) })
        assertEquals(0, runBlocking { engine.readRange(active, sample.size.toLong(), 10) }!!.size)
        assertEquals("Sample", shadowOf(context).nextStartedService.getStringExtra("title"))
        // the same torrent asked for again is the one already playing
        assertSame(active, prepare())
    }

    @Test
    fun stopAllDeletesTheSavedData() {
        val active = prepare()
        if (native) assertArrayEquals(sample, runBlocking { engine.readRange(active!!, 0, sample.size) })
        val saveRoot = File(context.filesDir, "torrents")
        File(saveRoot, "earlier/part.bin").apply { parentFile!!.mkdirs() }.writeText("left from before")

        runBlocking { engine.stopAll() }

        assertEquals(emptyList<File>(), saveRoot.listFiles()!!.toList())
        assertFalse(engine.hasActiveDownload())
        assertEquals("", engine.statusTelemetry)
        if (native) {
            assertFalse(active!!.handle.isValid)
            assertEquals(TorrentForegroundService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
            assertNull(runBlocking { engine.readRange(active, 0, 10) })
        }
    }

    @Test
    fun trackersFromMagnetAndPeersFromTrackerReplies() {
        // defaults first, dead hosts and repeats dropped, at most 24
        val extra = listOf("udp://fresh.example:80/announce", "udp://tracker.coppersurfer.tk:6969", TorrentEngine.TRACKERS[0]) +
            (1..20).map { "http://t$it.example/announce" }
        val list = TorrentEngine.extractTrackersFromMagnet("magnet:?xt=urn:btih:$hash" + extra.joinToString("") { "&tr=" + URLEncoder.encode(it, "UTF-8") })
        assertEquals(TorrentEngine.TRACKERS, list.take(13))
        assertEquals(listOf("udp://fresh.example:80/announce", "http://t1.example/announce"), list.subList(13, 15))
        assertEquals(24, list.size)

        // compact peers: loopback, 10.x and port 0 are skipped; a length past the body gives none
        val peers = byteArrayOf(1, 2, 3, 4, 0x1A, 0xE1.toByte(), 127, 0, 0, 1, 0, 80, 10, 0, 0, 9, 0, 80, 5, 6, 7, 8, 0, 0)
        val body = "d8:intervali60e5:peers24:".toByteArray() + peers + "e".toByteArray()
        assertEquals(listOf("1.2.3.4" to 6881), TorrentEngine.parseCompactPeersFromBencode(body))
        assertEquals(emptyList<Pair<String, Int>>(), TorrentEngine.parseCompactPeersFromBencode("d5:peers30:".toByteArray() + peers + "e".toByteArray()))
    }

    @Test
    fun videoFileIsPickedByEpisodeSkippingSamples() {
        val mb = 1024L * 1024
        val pack = listOf(
            "Show.S01E01.1080p.mkv" to 900 * mb,
            "Show.S01E02.720p.mp4" to 400 * mb,
            "Show.S01E02.1080p.mkv" to 950 * mb,
            "Show.S01E02.sample.mp4" to 30 * mb,
            "Show.S01E10.mkv" to 999 * mb,
        )
        assertEquals(1, engine.pickVideoFileIndex(pack, null, 2, 1))
        assertEquals(0, engine.pickVideoFileIndex(pack, null, 1, 1))
        assertEquals(2, engine.pickVideoFileIndex(pack, 2, 1, 1))
        // nothing over 15 MiB: the largest file, whatever it is
        assertEquals(1, engine.pickVideoFileIndex(listOf("a.mp4" to 10 * mb, "b.nfo" to 12 * mb), null, null))
    }
}
