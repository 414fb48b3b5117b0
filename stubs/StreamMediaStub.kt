/*
 * Stand-in for the media hosts the stream stand-ins point at (the HLS CDN and googlevideo):
 * HLS masters with a 720p and a 360p variant and an English subtitle rendition, media playlists
 * of three segments, MPEG-TS segments (PAT, PMT with an H.264 video and a Japanese audio stream,
 * and an SPS carrying the variant's picture size), WebVTT files and a small MP4. Everything is
 * generated from the request path; nothing is stored.
 */
package stubs

import java.io.ByteArrayOutputStream

object StreamMediaStub : StubHost {
    private val sizes = mapOf(720 to (1280 to 720), 360 to (640 to 352))

    override fun handle(request: StubRequest): StubResponse? {
        val p = request.path
        return when {
            p == "/videoplayback" || p.startsWith("/file/") -> StubResponse(mp4(), "video/mp4")
            p.startsWith("/subs/") && p.endsWith(".vtt") -> StubResponse(vtt(p.substringAfterLast('/')), "text/vtt")
            !p.startsWith("/hls/") -> null
            p.endsWith("/master.m3u8") -> StubResponse(master(), "application/vnd.apple.mpegurl")
            p.endsWith("/subs/en.m3u8") -> StubResponse("#EXTM3U\n#EXT-X-TARGETDURATION:12\n#EXTINF:12.0,\nen.vtt\n#EXT-X-ENDLIST\n", "application/vnd.apple.mpegurl")
            p.endsWith("/subs/en.vtt") -> StubResponse(vtt("en.vtt"), "text/vtt")
            p.endsWith("/index.m3u8") -> mediaPlaylist("")
            p.endsWith(".ts") -> {
                val h = p.substringBeforeLast('/').substringAfterLast('/').toIntOrNull() ?: return null
                val (w, hh) = sizes[h] ?: return null
                StubResponse(tsSegment(w, hh), "video/mp2t")
            }
            else -> null
        }
    }

    /** A media playlist of three 4 s segments, [segmentDir]seg0.ts to seg2.ts. */
    fun mediaPlaylist(segmentDir: String) = StubResponse(
        "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n" +
            (0..2).joinToString("") { "#EXTINF:4.0,\n${segmentDir}seg$it.ts\n" } + "#EXT-X-ENDLIST\n",
        "application/vnd.apple.mpegurl"
    )

    private fun master() = "#EXTM3U\n" +
        "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"subs\",NAME=\"English\",LANGUAGE=\"en\",URI=\"subs/en.m3u8\"\n" +
        "#EXT-X-STREAM-INF:BANDWIDTH=2400000,RESOLUTION=1280x720,SUBTITLES=\"subs\"\n720/index.m3u8\n" +
        "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x352,SUBTITLES=\"subs\"\n360/index.m3u8\n"

    private fun vtt(name: String) = "WEBVTT\n\n00:00:01.000 --> 00:00:03.500\n[$name] Where are the others?\n\n" +
        "00:00:04.000 --> 00:00:06.000\n[$name] Already at the gate.\n"

    /** ftyp, a moov with an mvhd, and a short mdat. */
    fun mp4(): ByteArray {
        val out = ByteArrayOutputStream()
        fun box(type: String, body: ByteArray) {
            val size = body.size + 8
            out.write(byteArrayOf((size ushr 24).toByte(), (size ushr 16).toByte(), (size ushr 8).toByte(), size.toByte()))
            out.write(type.toByteArray()); out.write(body)
        }
        box("ftyp", "isom".toByteArray() + byteArrayOf(0, 0, 2, 0) + "isomiso2avc1mp41".toByteArray())
        val mvhd = ByteArray(100).also { it[15] = 0x03; it[14] = 0xE8.toByte(); it[21] = 0x01 } // timescale 1000, rate 1.0
        box("moov", byteArrayOf(0, 0, 0, 108) + "mvhd".toByteArray() + mvhd)
        box("mdat", ByteArray(2048))
        return out.toByteArray()
    }

    /** Four 188-byte packets: PAT, PMT, the video PES with its SPS, and a null packet. */
    fun tsSegment(width: Int, height: Int): ByteArray {
        val out = ByteArrayOutputStream()
        fun packet(pid: Int, start: Boolean, payload: ByteArray) {
            val p = ByteArray(188) { 0xFF.toByte() }
            p[0] = 0x47; p[1] = ((if (start) 0x40 else 0) or (pid ushr 8)).toByte(); p[2] = pid.toByte(); p[3] = 0x10
            payload.copyInto(p, 4)
            out.write(p)
        }
        fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
        // PAT: program 1 on PMT PID 0x1000 (section length 13, CRC not checked by readers here)
        packet(0, true, bytes(0, 0x00, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xF0, 0x00, 0, 0, 0, 0))
        // PMT: H.264 on 0x100 and AAC on 0x101 with an ISO 639 "jpn" descriptor
        packet(0x1000, true, bytes(0, 0x02, 0xB0, 29, 0, 1, 0xC1, 0, 0, 0xE1, 0x00, 0xF0, 0x00,
            0x1B, 0xE1, 0x00, 0xF0, 0x00,
            0x0F, 0xE1, 0x01, 0xF0, 6, 0x0A, 4, 'j'.code, 'p'.code, 'n'.code, 0,
            0, 0, 0, 0))
        packet(0x100, true, bytes(0, 0, 1, 0xE0, 0, 0, 0x80, 0, 0, 0, 0, 0, 1) + sps(width, height))
        packet(0x1FFF, false, ByteArray(0))
        return out.toByteArray()
    }

    /** A baseline-profile SPS NAL (header 0x67) for a width x height picture in whole macroblocks. */
    private fun sps(width: Int, height: Int): ByteArray {
        val bits = StringBuilder()
        fun u(v: Int, n: Int) { for (i in n - 1 downTo 0) bits.append((v ushr i) and 1) }
        fun ue(v: Int) { val x = v + 1; val n = 32 - Integer.numberOfLeadingZeros(x); u(0, n - 1); u(x, n) }
        u(66, 8); u(0xC0, 8); u(31, 8); ue(0) // profile, constraints, level, sps id
        ue(0); ue(0); ue(0)                     // log2_max_frame_num-4, poc type 0, log2_max_poc_lsb-4
        ue(1); u(0, 1)                          // max refs, gaps
        ue(width / 16 - 1); ue(height / 16 - 1)
        u(1, 1); u(1, 1); u(0, 1); u(0, 1); u(1, 1) // frame_mbs_only, direct_8x8, no crop, no vui, stop bit
        while (bits.length % 8 != 0) bits.append('0')
        return byteArrayOf(0x67) + ByteArray(bits.length / 8) { bits.substring(it * 8, it * 8 + 8).toInt(2).toByte() }
    }
}
