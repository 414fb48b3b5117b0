/*
 * Stand-in for the .torrent mirrors TorrentEngine fetches from (itorrents.org
 * /torrent/HASH.torrent, btcache.me /torrent/HASH) and for the HTTP(S) trackers it announces to:
 * the DoH tracker list, and a magnet's `tr=` tracker on this server's own address. At start it makes
 * a single-file .torrent (16 KiB pieces) from stubs/data/itorrents-sample.txt; the mirrors serve it
 * for its own info hash only. The tracker answers announces for that hash with compact peers: the
 * loopback peers that announced, and a seeding libtorrent4j session on this server's address,
 * started on the first announce where libtorrent4j's native library loads.
 */
package stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.nio.file.Files
import java.security.MessageDigest
import org.libtorrent4j.SessionManager
import org.libtorrent4j.SessionParams
import org.libtorrent4j.SettingsPack
import org.libtorrent4j.Sha1Hash
import org.libtorrent4j.TorrentFlags
import org.libtorrent4j.TorrentInfo
import org.libtorrent4j.swig.settings_pack

object TorrentStub : StubHost {
    val file = File(StubServer.dataDir, "itorrents-sample.txt")
    private const val PIECE = 16 * 1024

    private val info: ByteArray = run {
        val bytes = file.readBytes()
        val sha = ByteArrayOutputStream()
        for (p in bytes.indices step PIECE) {
            sha.write(MessageDigest.getInstance("SHA-1").digest(bytes.copyOfRange(p, minOf(bytes.size, p + PIECE))))
        }
        bencode(sortedMapOf("length" to bytes.size.toLong(), "name" to file.name, "piece length" to PIECE.toLong(), "pieces" to sha.toByteArray()))
    }
    val infoHash: ByteArray = MessageDigest.getInstance("SHA-1").digest(info)
    val infoHashHex: String = infoHash.joinToString("") { "%02x".format(it) }
    val torrent: ByteArray = "d4:info".toByteArray() + info + "e".toByteArray()

    /** peer_id -> port of the peers that announced, all on this server's loopback address */
    private val announced = java.util.concurrent.ConcurrentHashMap<String, Int>()
    @Volatile private var seeder: SessionManager? = null

    override fun handle(request: StubRequest): StubResponse? {
        val upper = infoHashHex.uppercase()
        return when {
            request.path == "/announce" -> announce(request)
            request.host == "itorrents.org" && request.path == "/torrent/$upper.torrent" ->
                StubResponse(torrent, "application/x-bittorrent")
            request.host == "btcache.me" && request.path == "/torrent/$upper" ->
                StubResponse(torrent, "application/x-bittorrent")
            else -> null
        }
    }

    private fun announce(request: StubRequest): StubResponse {
        // info_hash and peer_id are raw bytes, percent-encoded; decode them as such
        val q = request.rawQuery.split('&').associate { it.substringBefore('=') to unescape(it.substringAfter('=', "")) }
        if (!(q["info_hash"] ?: ByteArray(0)).contentEquals(infoHash)) {
            return StubResponse(bencode(mapOf("failure reason" to "unknown torrent")), "text/plain")
        }
        val host = URI(request.base).host
        val peerId = String(q["peer_id"] ?: ByteArray(0), Charsets.ISO_8859_1)
        if (String(q["event"] ?: ByteArray(0)) == "stopped") announced.remove(peerId)
        else String(q["port"] ?: ByteArray(0)).toIntOrNull()?.let { announced[peerId] = it }
        val ports = announced.filterKeys { it != peerId }.values.toMutableSet()
        startSeeder(host)?.let { ports.add(it) }
        val peers = ByteArrayOutputStream()
        for (port in ports) {
            peers.write(InetAddress.getByName(host).address)
            peers.write(port shr 8)
            peers.write(port and 0xFF)
        }
        return StubResponse(bencode(sortedMapOf("interval" to 60L, "peers" to peers.toByteArray())), "text/plain")
    }

    /** Seeds the sample on [host] from a copy of it; its listen port, or null where the native library doesn't load. */
    @Synchronized
    private fun startSeeder(host: String): Int? {
        val running = seeder ?: runCatching {
            val dir = Files.createTempDirectory("torrent-seed").toFile().apply { deleteOnExit() }
            file.copyTo(File(dir, file.name)).deleteOnExit()
            val sp = SettingsPack().listenInterfaces("$host:0")
            sp.setEnableDht(false)
            sp.setEnableLsd(false)
            sp.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), false)
            sp.setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), false)
            SessionManager(false).apply {
                start(SessionParams(sp))
                download(TorrentInfo.bdecode(torrent), dir, null, null, null, TorrentFlags.SEED_MODE)
            }
        }.getOrNull()?.also { seeder = it } ?: return null
        // named once it listens and seeds (added torrents start paused until the session's queue
        // resumes them), so the first peer to ask finds it
        repeat(50) {
            val seeding = runCatching {
                val st = running.find(Sha1Hash.parseHex(infoHashHex)).status()
                st.isSeeding && !st.flags().and_(TorrentFlags.PAUSED).non_zero()
            }.getOrDefault(false)
            running.swig().listen_port().takeIf { it > 0 && seeding }?.let { return it }
            Thread.sleep(100)
        }
        return null
    }

    private fun unescape(s: String): ByteArray {
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < s.length) {
            if (s[i] == '%' && i + 2 < s.length) {
                out.write(s.substring(i + 1, i + 3).toInt(16)); i += 3
            } else {
                out.write(s[i].code); i++
            }
        }
        return out.toByteArray()
    }

    private fun bencode(v: Any): ByteArray = when (v) {
        is Long -> "i${v}e".toByteArray()
        is String -> bencode(v.toByteArray())
        is ByteArray -> "${v.size}:".toByteArray() + v
        is Map<*, *> -> v.entries.fold("d".toByteArray()) { acc, (k, x) -> acc + bencode(k as String) + bencode(x!!) } + "e".toByteArray()
        else -> error("can't bencode $v")
    }
}
