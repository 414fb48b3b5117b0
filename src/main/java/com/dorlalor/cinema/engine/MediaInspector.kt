/*
 * Reads and rewrites media bytes and playlist text, and scores release text against expected
 * titles, years and seasons. On the byte side, MPEG-TS buffers are aligned by finding three sync
 * bytes 188 apart. The PAT leads to the PMT, whose entries yield audio and video streams, and the
 * first 0x1B video PID's payloads go to the H.264 SPS parser for dimensions. filterMpegTsAudioPids
 * reuses inspectMpegTsInfo to decide which packets to null and which PMT entries to remove.
 * rewriteHlsPlaylist calls reorderMasterAudioForOrigLang, which relies on matchesAudioLang and
 * hasForeignDubTag, while the page, catalog and sheet validators build on isValidTitleMatch,
 * scoreTitleMatch and isValidYearMatch. All shared state is read-only regexes and lookup tables.
 */
package com.dorlalor.cinema.engine

import java.io.ByteArrayOutputStream
import java.net.URI

/**
 * Holds only values set once at initialisation; no function writes to them, so calls need no
 * ordering.
 */
object MediaInspector {

    // ── ISO-code sets ───────────────────────────────────────────────────────────
    val ORIG_AUDIO_ALIASES: Map<String, Set<String>> = mapOf(
        "" to setOf("", "", "", "", "", "", "", "", ""),
        "" to setOf("", "", "", "", "", "", ""),
        "" to setOf("", "", "", "", "", "", "", "", "", "", ""),
        "" to setOf("", "", "", "", "", "", ""),
        "" to setOf("", "", "", "indonesian", "indonesia", "indo", "bahasa"),
        "" to setOf("", "", ""),
        "" to setOf("", "", "", ""),
        "" to setOf("", "", "", "", "", ""),
        "" to setOf("", "", "", "spanish", "espanol", "espa\u00f1ol", "castellano", "latino"),
        "" to setOf("", "", "", "", "", ""),
        "" to setOf("", "", "italian", "italiano", "italien"),
        "" to setOf("", "", "", ""),
        "" to setOf("", "", "portuguese", "dublado", "portugais"),
        "" to setOf("", "", "", ""),
        "" to setOf("", "", "", ""),
        "" to setOf("", "", ""),
        "" to setOf("", "", "", "", ""),
        "" to setOf("", "", "", ""),
        "" to setOf("", "", ""),
        "" to setOf("", "", "", "", "")
    )

    // ── ISO 639-2/B → 639-1 ────────────────────────────────────────────────────
    val ISO_639_2_TO_1: Map<String, String> = mapOf(
        "" to "", "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "", "" to "", "" to "",
        "may" to "", "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to ""
    )

    /**
     * PMT stream_type values that inspectMpegTsInfo records as audio; filterMpegTsAudioPids only
     * treats PIDs found through this set as audio it may drop.
     */
    val TS_AUDIO_STREAM_TYPES: Set<Int> = setOf(0x03, 0x04, 0x0F, 0x11, 0x81, 0x82, 0x83, 0x86, 0x87)
    /**
     * PMT stream_type values recorded as video; of these, only 0x1B also picks the PID whose
     * payloads feed the SPS size parser.
     */
    val TS_VIDEO_STREAM_TYPES: Set<Int> = setOf(0x01, 0x02, 0x10, 0x1B, 0x24)

    // ── Compiled regexes ────────────────────────────────────────────────────────
    val JUNK_URL_RE = Regex(
        "(?:hubcloud|hubdrive|gdflix|vcloud\\.lol|ouo\\.io|shrink|shorturl|linkvertise|\\.html?(?:[?#]|$))",
        RegexOption.IGNORE_CASE
    )
    /**
     * Matches a /tran-audio/, /dub/ or /dubbed/ path segment, or "dubbed" set off by a dot,
     * underscore or hyphen; "movie.dubbed.mkv" matches but "dubbedmovie" does not.
     */
    val DUB_URL_RE = Regex("(?:\\/tran-audio\\/|\\/dub(?:bed)?\\/|[._-]dubbed[._-])", RegexOption.IGNORE_CASE)

    /**
     * Whole-word only, so "tel" inside "hotel" does not match; hasForeignDubTag uses it unless the
     * original language is exempt.
     */
    val HINDI_FIRST_RE = Regex(
        "\\b(hindi|hin|tamil|tam|telugu|tel|malayalam|mal|kannada|kan|bengali|ben|punjabi|marathi|bhojpuri|desi)\\b",
        RegexOption.IGNORE_CASE
    )
    /**
     * The first branch matches spelled-out dual/multi audio or language; the second matches a bare
     * "dual" or "multi" unless a subtitle word follows. "Dual.1080p" matches, "Dual.Subs" does
     * not.
     */
    val DUAL_AUDIO_RE = Regex(
        "\\b(dual[\\s._-]*audio|multi[\\s._-]*audio|multi[\\s._-]*lang(?:uage)?)\\b" +
        "|\\b(?:dual|multi)\\b(?![\\s._-]*(?:sub|subs|subtitle|subtitles))",
        RegexOption.IGNORE_CASE
    )

    /**
     * Consulted by hasForeignDubTag only when an original language is set and passes the English
     * check; any match counts as a foreign tag.
     */
    val ENG_DUB_RE = Regex("", RegexOption.IGNORE_CASE)

    val AC3_CODEC_RE = Regex("", RegexOption.IGNORE_CASE)

    /**
     * Short codes count only when opened by a dot, bracket or word start and closed by a dot, a
     * bracket, or a word end followed by an audio or subtitle token. ".ita." and "Rus Eng" match,
     * but "spacious" does not.
     */
    val FOREIGN_TORRENT_RE = Regex(
        "\\b(dual[\\s.-]*lat|latino|castellano|cinecalidad|spanish|espanol|" +
        "french|francais|vostfr|truefrench|vff|vfq|" +
        "italian|german|deutsch|russian|" +
        "polish|portuguese|dublado|" +
        "turkish|arabic|tagalog|" +
        "dvo|mvo|avo|softbox)\\b" +
        "|(?:\\b|\\[)vf(?:\\]|\\b)" +
        "|(?:\\.|\\[|\\b)(?:rus|ukr|ita|ger|spa|fre|por)(?:\\.|\\]|\\b(?=[\\s._-]*(?:eng|sub|dub|ac3|aac|dts)))" +
        "|🇷🇺",
        RegexOption.IGNORE_CASE
    )

    /**
     * Ordered pairs of language code and tag pattern. hasForeignDubTag skips the pair whose code
     * equals the original language and returns true on the first other pair that matches; the
     * first pattern covers Spanish-language tags.
     */
    private val FOREIGN_LANG_MAP: List<Pair<String, Regex>> = listOf(
        "" to Regex(
            "\\b(dual[\\s.-]*lat|latino|castellano|cinecalidad|spanish|espanol)\\b" +
            "|(?:\\.|\\[|\\b)spa(?:\\.|\\]|\\b(?=[\\s._-]*(?:eng|sub|dub|ac3|aac|dts)))",
            RegexOption.IGNORE_CASE
        ),
        "" to Regex("", RegexOption.IGNORE_CASE),
        "" to Regex("", RegexOption.IGNORE_CASE),
        "" to Regex("", RegexOption.IGNORE_CASE),
        "" to Regex("", RegexOption.IGNORE_CASE),
        "" to Regex("", RegexOption.IGNORE_CASE),
        "" to Regex("\\b(polish)\\b", RegexOption.IGNORE_CASE),
        "" to Regex("\\b(turkish)\\b", RegexOption.IGNORE_CASE),
        "" to Regex("\\b(arabic)\\b", RegexOption.IGNORE_CASE),
        "" to Regex("\\b(tagalog)\\b", RegexOption.IGNORE_CASE)
    )

    /**
     * Phrases match case-insensitively on word boundaries, so an entry ending in "/" needs a word
     * character right after the slash to match.
     */
    private val ANIME_FRANCHISE_RE = Regex(
        "\\b(gundam|naruto|one piece|bleach|dragon ball|jujutsu|kimetsu|demon slayer|chainsaw man|evangelion|shingeki|attack on titan|frieren|isekai|sword art online|doraemon|detective conan|boruto|inuyasha|haikyuu|boku no hero|my hero academia|sailor moon|yu-gi-oh|pokemon|digimon|slam dunk|death note|hunter x hunter|berserk|vinland saga|code geass|fullmetal alchemist|overlord|mushoku tensei|solo leveling|fate/|danmachi|black clover|blue lock|tokyo ghoul|spy x family|dr\\. stone|kaiju no\\. 8|sousou no frieren|bocchi the rock|bungou stray dogs|steins;gate|cowboy bebop|monster|clannad|toradora|kaguya-sama|oshi no ko|dan da dan|wind breaker)\\b",
        RegexOption.IGNORE_CASE
    )

    /**
     * Every branch must reach the end of the string, so one pass removes a single trailing bracket
     * group, a trailing parenthesised year/season/quality group, or everything from the first
     * quality or season token onward. For "Movie (2019) [1080p]", the first pass drops "[1080p]"
     * and the second drops "(2019)".
     */
    private val TRAILING_RELEASE_TAGS_RE = Regex(
        "(?:\\[(?:[^\\]]*)]|\\((?:(?:19|20)\\d{2}|(?:season|series|s)\\s*\\d+[^)]*|[^)]*(?:1080p|720p|2160p|4k|web|bluray|bdrip|hdrip|sub|dub|complete)[^)]*)\\)|\\b(?:season\\s*\\d+(?:\\s*(?:-|–|to|&|,|\\s)\\s*(?:season\\s*)?\\d+)*|s\\d{1,2}(?:e\\d{1,3}|[-–]s?\\d{1,2})?|complete(?:\\s+series)?|1080p|720p|480p|2160p|4k|uhd|web[-.\\s]*dl|webrip|bluray|bdrip|hdrip|remux|x264|x265|hevc|10bit|aac|ddp?5\\.1|dual[-.\\s]*audio|multi[-.\\s]*audio)\\b.*)$",
        RegexOption.IGNORE_CASE
    )

    private val YEAR_EXTRACT_RE = Regex("")

    /**
     * scoreTitleMatch drops these tokens before comparing token sets, unless dropping them would
     * leave a title with no tokens.
     */
    private val STOP_TITLE_WORDS = setOf(
        "", "", "", "", "", "", "", "", "", "", "", "", ""
    )

    /**
     * Maps whole lowercase roman-numeral tokens to digits, so "Saga II" and "Saga 2" can yield the
     * same installment token.
     */
    private val ROMAN_INSTALLMENT_MAP = mapOf(
        "ii" to "2",
        "iii" to "3",
        "" to "4",
        "" to "5",
        "" to "6"
    )

    /**
     * Tokens that match this pattern in full are kept as installment tokens exactly as written.
     */
    private val INSTALLMENT_NUM_RE = Regex("")

    /**
     * The lazy group captures the shortest lead-in before an episode marker and its number; "Some
     * Show - Episode 12" captures "Some Show " and the caller trims it.
     */
    private val ANIME_EP_PREFIX_RE = Regex(
        "^(.+?)\\s*(?:-|–|:|\\|)?\\s*(?:episode|ep\\.?|epsiode|#)\\s*\\d+\\b",
        RegexOption.IGNORE_CASE
    )

    private val WP_SEASON_RANGE_RE = Regex("", RegexOption.IGNORE_CASE)

    private val WP_SEASON_SINGLE_RE = Regex("", RegexOption.IGNORE_CASE)

    /** True when [labelOrLang] refers to the same language as [origIso] (ISO 639-1). */
    fun matchesAudioLang(labelOrLang: String?, origIso: String?, allowVo: Boolean = true): Boolean {
        // A blank label or a blank code never matches, so the alias table is not consulted.
        if (labelOrLang == null || labelOrLang.isBlank()) return false
        if (origIso == null || origIso.isBlank()) return false
        val l = labelOrLang.lowercase().trim()
        val oIso = origIso.lowercase().trim()
        // Codes missing from the alias table can only match as themselves.
        val aliases = ORIG_AUDIO_ALIASES[oIso] ?: setOf(oIso)
        // Original-version markers count as a match for any language when allowVo is true;
        // reorderMasterAudioForOrigLang passes false so that such a word alone does not promote a
        // rendition.
        if (allowVo && Regex("\\b(?:ost|vo|vost|vostfr|orig|original)\\b", RegexOption.IGNORE_CASE).containsMatchIn(l)) return true
        // Each non-empty piece of the split label is compared exactly against the aliases.
        for (w in l.split(Regex(""))) {
            if (w.isNotEmpty() && w in aliases) return true
        }
        // The four-character minimum keeps two- and three-letter codes from matching inside
        // unrelated words, while longer names such as "italiano" still match inside glued labels
        // like "xitalianox".
        for (a in aliases) if (a.length >= 4 && a in l) return true
        return false
    }

    /**
     * True when [text] contains a foreign-language dub/voice tag that does not
     * belong to the original audio language [origLang].
     */
    fun hasForeignDubTag(text: String?, origLang: String = ""): Boolean {
        // Null or blank text can carry no tag.
        if (text == null || text.isBlank()) return false
        val oIso = origLang.lowercase().trim()

        // Indian-language tags count as foreign unless the original language is exempt.
        val exemptLangs = setOf("", "", "", "", "", "")
        if (oIso !in exemptLangs) {
            if (HINDI_FIRST_RE.containsMatchIn(text)) return true
        }

        // Language-specific dub tags other than the original language.
        for ((code, re) in FOREIGN_LANG_MAP) {
            if (code == oIso) continue
            // The first foreign pattern that matches ends the check.
            if (re.containsMatchIn(text)) return true
        }

        // English audio tags; English subtitle mentions are stripped before the check.
        if (oIso.isNotEmpty() && oIso != "") {
            // Any match of the English-dub pattern is enough, before subtitle stripping is
            // considered.
            if (ENG_DUB_RE.containsMatchIn(text)) return true
            // Subtitle mentions such as "English Subs", "ESub", "Multi Subs" or "Sub English"
            // become spaces, so an English subtitle note is not read as English audio.
            val stripped = Regex("\\b(?:eng(?:lish)?[\\s._-]*(?:sub|subs|subbed|subtitle|subtitles)|e[\\s._-]*sub(?:s)?|multi[\\s._-]*sub(?:s)?|sub[\\s._-]*eng(?:lish)?)\\b", RegexOption.IGNORE_CASE)
                .replace(text, " ")
            // For "Korean English Subs", the strip leaves "Korean " and the result is false. For
            // "English 5.1" the result is true. "Japanese English" is false because the Japanese
            // word marks the English mention as non-dub.
            if (Regex("\\benglish\\b", RegexOption.IGNORE_CASE).containsMatchIn(stripped) &&
                !Regex("\\b(?:kor|korean|jpn|japanese|original)\\b", RegexOption.IGNORE_CASE).containsMatchIn(stripped)) return true
        }

        // No tag type matched.
        return false
    }

    /**
     * Returns the (boxW, boxH) the video texture should be laid out at inside
     * a maxW × maxH area, honouring the pixel aspect ratio.
     *
     * @param maxW   Max width we can occupy.
     * @param maxH   Max height we can occupy.
     * @param videoWidth  Decoder-reported width (in luma pixels).
     * @param videoHeight Decoder-reported height.
     * @param pixelRatio  Video's pixel aspect ratio.
     * @param resizeMode  1 covers the area, 2 fills it, anything else fits inside it.
     */
    fun computeDisplayVideoBox(
        maxW: Float,
        maxH: Float,
        videoWidth: Int,
        videoHeight: Int,
        pixelRatio: Float,
        resizeMode: Int
    ): Pair<Float, Float> {
        // Clamping each side to at least 1 keeps canvasAr finite and the returned box non-zero.
        val cw = maxW.coerceAtLeast(1f)
        val ch = maxH.coerceAtLeast(1f)
        // Without known video dimensions, the whole canvas is returned whatever the mode.
        if (videoWidth <= 0 || videoHeight <= 0) return cw to ch
        // PAR defaults to 1.0 when missing or invalid.
        val par = if (pixelRatio > 0f && pixelRatio.isFinite()) pixelRatio else 1f
        // Anamorphic sources get their display shape here: 720×576 with PAR 1.4222 gives 1024/576
        // ≈ 1.778, the same as 1920×1080 at PAR 1. The clamp limits extreme values to between 1:4
        // and 4:1.
        val contentAr = ((videoWidth * par) / videoHeight).coerceIn(0.25f, 4f)
        val canvasAr = cw / ch
        // Only 1 and 2 are special, and every other value fits. In fit mode, a 1000×1000 canvas
        // with 1.778 content is wider-than-false, so the box is 1000×562.5 with bars above and
        // below.
        return when (resizeMode) {
            2 -> {
                // Stretch to fill — texture takes the whole canvas.
                cw to ch
            }
            // Cover example: a 1000×1000 canvas (1.0) with 1.778 content takes the else branch and
            // gives 1778×1000, and the extra width is cropped.
            1 -> {
                // Cover: the box overflows the canvas on one axis, which gets cropped.
                if (canvasAr > contentAr) {
                    // A canvas wider than the content keeps the full width and lets the height
                    // overflow; a 1920×800 canvas (2.4) with 1.778 content gives 1920×1080.
                    cw to (cw / contentAr)
                } else {
                    (ch * contentAr) to ch
                }
            }
            else -> {
                // Letter-box / pillar-box. Fit the content AR inside the canvas.
                if (canvasAr > contentAr) {
                    // Canvas is wider than content → bar-left+right (pillarbox).
                    (ch * contentAr) to ch
                } else {
                    // Canvas is taller than content → bar-top+bottom (letterbox).
                    cw to (cw / contentAr)
                }
            }
        }
    }

    /**
     * Derive a resolution label from a (w, h) pair, e.g. 3840×2076 → "2160"
     * and 1920×804 → "1080"; "" when both dimensions are unknown.
     */
    fun qualityFromDims(w: Int, h: Int): String {
        // The tier is 0 only when both dimensions are 0 or below, and that case becomes the empty
        // label.
        val tier = classifyVideoTierHeight(w, h)
        return if (tier > 0) tier.toString() else ""
    }

    /**
     * Maps a free-text quality string to a numeric tier, and null is treated as empty text.
     */
    fun parseQualityNum(q: String?): Int {
        val s = (q ?: "").lowercase()
        // Tiers are tested from highest to lowest with substring containment, and the first branch
        // whose test holds decides the result; 0 when none holds.
        return when {
            "2160" in s || "" in s -> 2160
            "1440" in s || ""    in s -> 1440
            "1080" in s || ""   in s -> 1080
            "720"  in s || ""    in s -> 720
            "540"  in s             -> 540
            "480"  in s || ""    in s -> 480
            "360"  in s             -> 360
            else -> 0
        }
    }

    /** Remove emoji from a stream title. */
    fun stripEmoji(text: String?): String {
        // Null or blank input returns the empty string without running the patterns.
        if (text.isNullOrBlank()) return ""
        // Two pattern passes each replace their matches with a space, then the ends are trimmed.
        return text.replace(Regex(""), " ")
                .replace(Regex(""), " ")
                .trim()
    }

    // ── Decoy / sample-prefix detection ─────────────────────────────────────────
    fun findDecoyTsOffset(payload: ByteArray, length: Int = payload.size): Int {
        // A length larger than the array is capped, so callers may pass a nominal length.
        val inspectLen = minOf(length, payload.size)
        // Offset 0 means "nothing to strip", and below 378 bytes there is no room for a shifted
        // start plus two more sync bytes 188 and 376 further on.
        if (inspectLen < 378) return 0
        // Already aligned only when three packets sync, since a GIF prefix also starts with 0x47.
        if (payload[0].toInt() and 0xFF == 0x47 && payload[188].toInt() and 0xFF == 0x47 &&
            payload[376].toInt() and 0xFF == 0x47) return 0
        // The first four bytes are read as unsigned values for the magic-number tests.
        val b0 = payload[0].toInt() and 0xFF
        val b1 = payload[1].toInt() and 0xFF
        val b2 = payload[2].toInt() and 0xFF
        val b3 = payload[3].toInt() and 0xFF
        // Only these image or container signatures start the search; any other misaligned data
        // returns 0 and is left as is.
        val isDecoyHeader = when {
            b0 == 0x89 && b1 == 0x50 && b2 == 0x4E && b3 == 0x47 -> true // PNG
            b0 == 0x47 && b1 == 0x49 && b2 == 0x46                -> true // GIF
            b0 == 0xFF && b1 == 0xD8 && b2 == 0xFF                -> true // JPEG
            b0 == 0x52 && b1 == 0x49 && b2 == 0x46 && b3 == 0x46 -> true // RIFF (WEBP/AVI)
            b0 == 0x42 && b1 == 0x4D                              -> true // BMP
            else -> false
        }
        if (!isDecoyHeader) return 0
        // The search covers at most 1535 offsets and keeps offset+376 inside the inspected bytes;
        // inspectLen 1000 gives offsets 1 to 622.
        val scanEnd = minOf(inspectLen - 377, 1536)
        // The first offset where three sync bytes sit 188 apart is taken as the start of real TS
        // packets.
        for (offset in 1 until scanEnd) {
            if ((payload[offset].toInt() and 0xFF) == 0x47 &&
                (payload[offset + 188].toInt() and 0xFF) == 0x47 &&
                (payload[offset + 376].toInt() and 0xFF) == 0x47) return offset
        }
        // A decoy header without a following aligned packet run is not stripped.
        return 0
    }

    /**
     * When a prefix is found, the result is a new array holding the tail and true; an offset of
     * 512 on a 10000-byte payload gives 9488 bytes. Otherwise the same array comes back with
     * false.
     */
    fun stripDecoyTsPrefix(payload: ByteArray): Pair<ByteArray, Boolean> {
        val offset = findDecoyTsOffset(payload, payload.size)
        return if (offset > 0) Pair(payload.copyOfRange(offset, payload.size), true)
               else Pair(payload, false)
    }

    // ── MPEG-TS (M2TS) inspection ─────────────────────────────────────────────
    fun inspectMpegTsInfo(buf: ByteArray): MpegTsInspectResult {
        // A result of false means no aligned packet run was found; the alignment check needs byte
        // 376 to exist.
        if (buf.size < 376) return MpegTsInspectResult(false)
        var start = -1
        // Keeping k below size-376 keeps k+376 inside the buffer during the three-sync test.
        val max = buf.size - 376
        var k = 0
        // The first offset with sync bytes at k, k+188 and k+376 fixes packet alignment for the
        // rest of the walk.
        while (k < max) {
            if ((buf[k].toInt() and 0xFF) == 0x47 &&
                (buf[k + 188].toInt() and 0xFF) == 0x47 &&
                (buf[k + 376].toInt() and 0xFF) == 0x47) { start = k; break }
            k++
        }
        if (start < 0) return MpegTsInspectResult(false)

        var pmtPid: Int? = null
        var videoPid: Int? = null
        val videoChunks = mutableListOf<ByteArray>()
        val audioStreams = mutableListOf<TsAudioStream>()
        val videoStreams = mutableListOf<TsVideoStream>()
        var off = start

        // Only whole 188-byte packets are read, and a partial packet at the end is ignored.
        while (off + 188 <= buf.size) {
            // A packet without a sync byte is skipped, but the stride stays at 188, so alignment
            // is not searched again.
            if ((buf[off].toInt() and 0xFF) == 0x47) {
                // This is the payload_unit_start_indicator; PAT and PMT are parsed only from
                // packets that begin a section.
                val startBit = (buf[off + 1].toInt() and 0x40) != 0
                // The PID is 13 bits: the low 5 bits of byte 1 followed by byte 2.
                val pid = ((buf[off + 1].toInt() and 0x1F) shl 8) or (buf[off + 2].toInt() and 0xFF)
                // adaptation_field_control values: 1 is payload only, 2 is adaptation field only,
                // 3 is both.
                val adaptCtrl = (buf[off + 3].toInt() and 0x30) ushr 4
                val hasPayload = adaptCtrl == 1 || adaptCtrl == 3
                val hasAdaptation = adaptCtrl == 2 || adaptCtrl == 3

                var payOff = off + 4
                if (hasAdaptation) {
                    // The adaptation_field_length byte counts the bytes after itself, so 1 is
                    // added to skip the length byte too.
                    val alen = (buf[payOff].toInt() and 0xFF) + 1
                    payOff += alen
                }

                // An adaptation field that fills the rest of the packet leaves no payload to read.
                if (hasPayload && payOff < off + 188) {
                    // The PAT (PID 0) is read only until a PMT PID is known.
                    if (pid == 0x0000 && startBit && pmtPid == null) {
                        // The pointer_field byte gives how many bytes to skip before the section
                        // starts.
                        val pOff = payOff + 1 + (buf[payOff].toInt() and 0xFF)
                        // Requires the fixed PAT header plus one entry to fit in this packet.
                        if (pOff + 12 < off + 188) {
                            val tableId = buf[pOff].toInt() and 0xFF
                            if (tableId == 0x00) {
                                // section_length counts from byte 3 onward; the last 4 bytes of
                                // the section are the CRC and are excluded from the entry range.
                                val pmtEnd = pOff + 3 + (((buf[pOff + 1].toInt() and 0x0F) shl 8) or (buf[pOff + 2].toInt() and 0xFF))
                                // Program entries begin after the 8-byte section header.
                                var ent = pOff + 8
                                val entEnd = minOf(off + 188, pmtEnd - 4)
                                while (ent + 4 <= entEnd) {
                                    val programNumber = ((buf[ent].toInt() and 0xFF) shl 8) or (buf[ent + 1].toInt() and 0xFF)
                                    // Program number 0 points to network information rather than a
                                    // PMT, so the first non-zero program's PID is taken.
                                    if (programNumber != 0) {
                                        pmtPid = ((buf[ent + 2].toInt() and 0x1F) shl 8) or (buf[ent + 3].toInt() and 0xFF)
                                        break
                                    }
                                    ent += 4
                                }
                            }
                        }
                    } else if (pmtPid != null && pid == pmtPid && startBit &&
                               audioStreams.isEmpty() && videoStreams.isEmpty()) {
                        // The PMT is parsed only while no streams have been recorded, so only the
                        // first PMT section is read.
                        val pOff = payOff + 1 + (buf[payOff].toInt() and 0xFF)
                        // The table must have ID 0x02 (PMT) and room for its 12-byte fixed header
                        // in this packet.
                        if (pOff + 12 < off + 188 && (buf[pOff].toInt() and 0xFF) == 0x02) {
                            val progInfoLen = ((buf[pOff + 10].toInt() and 0x0F) shl 8) or (buf[pOff + 11].toInt() and 0xFF)
                            val ssLen = ((buf[pOff + 1].toInt() and 0x0F) shl 8) or (buf[pOff + 2].toInt() and 0xFF)
                            // The stream loop ends before the CRC and is clipped to this packet,
                            // so a PMT continued in the next packet is read only as far as it
                            // fits.
                            val entEnd = minOf(off + 188, pOff + 3 + ssLen - 4)
                            // Stream entries start after the fixed header and the program
                            // descriptors.
                            var ent = pOff + 12 + progInfoLen
                            // Each entry is 5 bytes plus its descriptor bytes.
                            while (ent + 5 <= entEnd) {
                                val streamType = buf[ent].toInt() and 0xFF
                                val esPid = ((buf[ent + 1].toInt() and 0x1F) shl 8) or (buf[ent + 2].toInt() and 0xFF)
                                val esInfoLen = ((buf[ent + 3].toInt() and 0x0F) shl 8) or (buf[ent + 4].toInt() and 0xFF)
                                // Descriptors are read only within this entry and the clipped loop
                                // end.
                                val esEnd = minOf(entEnd, ent + 5 + esInfoLen)
                                var lang = ""
                                var dp = ent + 5
                                // Walks the descriptors as tag/length pairs.
                                while (dp + 2 <= esEnd) {
                                    val tag = buf[dp].toInt() and 0xFF
                                    val len = buf[dp + 1].toInt() and 0xFF
                                    // Tag 0x0A is the ISO 639 language descriptor; its first three
                                    // bytes are the code, and a later such descriptor overwrites
                                    // an earlier one.
                                    if (tag == 0x0A && len >= 3 && dp + 5 <= esEnd) {
                                        lang = String(buf, dp + 2, 3, Charsets.US_ASCII).lowercase()
                                    }
                                    dp += 2 + len
                                }
                                // Entries whose type is in neither set are skipped.
                                if (streamType in TS_AUDIO_STREAM_TYPES) {
                                    audioStreams.add(TsAudioStream(esPid, streamType, lang))
                                } else if (streamType in TS_VIDEO_STREAM_TYPES) {
                                    videoStreams.add(TsVideoStream(esPid, streamType, lang))
                                    // Only the first 0x1B stream becomes the source of SPS bytes.
                                    if (streamType == 0x1B && videoPid == null) videoPid = esPid
                                }
                                ent += 5 + esInfoLen
                            }
                        }
                    } else if (videoPid != null && pid == videoPid && videoChunks.size < 32) {
                        // Copies payload bytes from after the adaptation field to the packet end.
                        // Only packets after the PMT has named the video PID are kept, up to 32 of
                        // them.
                        videoChunks.add(buf.copyOfRange(payOff, off + 188))
                    }
                }
            }
            off += 188
        }

        // No video packets, or no SPS giving plausible sizes, leaves videoDims null.
        val videoDims = if (videoChunks.isNotEmpty()) {
            parseH264SpsSizeFromAnnexB(concat(videoChunks))
        } else null

        // The packet walk only finds streams; the result reports a TS hit with whatever streams
        // and dimensions were found.
        return MpegTsInspectResult(true, audioStreams, videoStreams, videoDims)
    }

    fun filterMpegTsAudioPids(
        buf: ByteArray,
        targetPid: Int,
        dropPids: Set<Int> = emptySet()
    ): ByteArray {
        // Input shorter than one packet comes back unchanged and uncopied.
        if (buf.size < 188) return buf
        // The alignment search matches inspectMpegTsInfo; when size-376 is 0 or below, the loop
        // does not run and the input comes back unchanged.
        val max = buf.size - 376
        var start = -1
        for (j in 0 until max) {
            if ((buf[j].toInt() and 0xFF) == 0x47 &&
                (buf[j + 188].toInt() and 0xFF) == 0x47 &&
                (buf[j + 376].toInt() and 0xFF) == 0x47) { start = j; break }
        }
        if (start < 0) return buf

        // Re-inspects the buffer to learn which PIDs carry audio.
        val inspection = inspectMpegTsInfo(buf)
        val effectiveDrops = dropPids.toMutableSet()
        // When targetPid is a known audio PID, every other audio PID is dropped too; otherwise
        // only the caller's dropPids apply.
        if (inspection.audioStreams.any { it.pid == targetPid }) {
            for (s in inspection.audioStreams) if (s.pid != targetPid) effectiveDrops.add(s.pid)
        }
        // With nothing to drop, the original array is returned, not a copy.
        if (effectiveDrops.isEmpty()) return buf

        // All rewriting happens on a copy, so the caller's buffer is never changed.
        val out = buf.copyOf()
        var pmtPid: Int? = null
        var off = start
        while (off + 188 <= out.size) {
            // Unsynced packets are passed through untouched.
            if ((out[off].toInt() and 0xFF) != 0x47) { off += 188; continue }
            val startBit = (out[off + 1].toInt() and 0x40) != 0
            val pid = ((out[off + 1].toInt() and 0x1F) shl 8) or (out[off + 2].toInt() and 0xFF)
            val adaptCtrl = (out[off + 3].toInt() and 0x30) ushr 4
            val hasPayload = adaptCtrl == 1 || adaptCtrl == 3
            val hasAdaptation = adaptCtrl == 2 || adaptCtrl == 3
            var payOff = off + 4
            if (hasAdaptation) {
                val alen = (out[payOff].toInt() and 0xFF) + 1
                payOff += alen
            }
            // The drop test comes before PAT/PMT handling, so any PID in the drop set is nulled,
            // whatever it carries.
            if (pid in effectiveDrops) {
                // Turn the packet into a null packet (PID 0x1FFF, payload only, 0xFF filler).
                out[off + 1] = 0x1F
                out[off + 2] = 0xFF.toByte()
                // 0x10 means no scrambling, payload only, and continuity counter 0.
                out[off + 3] = 0x10
                for (i in (off + 4) until (off + 188)) out[i] = 0xFF.toByte()
            } else if (hasPayload && payOff < off + 188) {
                // The PAT is read once, as in inspectMpegTsInfo, to find the PMT PID.
                if (pid == 0x0000 && startBit && pmtPid == null) {
                    val pOff = payOff + 1 + (out[payOff].toInt() and 0xFF)
                    if (pOff + 12 < off + 188 && (out[pOff].toInt() and 0xFF) == 0x00) {
                        val pmtEnd = pOff + 3 + (((out[pOff + 1].toInt() and 0x0F) shl 8) or (out[pOff + 2].toInt() and 0xFF))
                        var ent = pOff + 8
                        val entEnd = minOf(off + 188, pmtEnd - 4)
                        while (ent + 4 <= entEnd) {
                            val programNumber = ((out[ent].toInt() and 0xFF) shl 8) or (out[ent + 1].toInt() and 0xFF)
                            if (programNumber != 0) {
                                pmtPid = ((out[ent + 2].toInt() and 0x1F) shl 8) or (out[ent + 3].toInt() and 0xFF)
                                break
                            }
                            ent += 4
                        }
                    }
                } else if (pmtPid != null && pid == pmtPid && startBit) {
                    // Every PMT packet that starts a section is rewritten, not only the first, so
                    // repeated PMTs stay in agreement.
                    rewritePmtDroppingPids(out, off, payOff, effectiveDrops)
                }
            }
            off += 188
        }
        return out
    }

    /**
     * Edits one packet in place, removing PMT stream entries whose PID is in dropSet and fixing
     * the section length and CRC to match.
     */
    private fun rewritePmtDroppingPids(pkt: ByteArray, pktOff: Int, payloadOff: Int, dropSet: Set<Int>) {
        val ptr = pkt[payloadOff].toInt() and 0xFF
        // The pointer_field gives the offset of the section start within the payload.
        val secStart = payloadOff + 1 + ptr
        val pktEnd = pktOff + 188
        // The section header must fit inside this packet.
        if (secStart + 12 >= pktEnd) return
        // Only PMT sections (table ID 0x02) are rewritten.
        if ((pkt[secStart].toInt() and 0xFF) != 0x02) return
        val secLen = ((pkt[secStart + 1].toInt() and 0x0F) shl 8) or (pkt[secStart + 2].toInt() and 0xFF)
        // A section continuing past this packet is left unchanged, because its CRC could not be
        // recomputed from one packet.
        if (secStart + 3 + secLen > pktEnd) return
        val secEnd = secStart + 3 + secLen
        // Thirteen bytes is the minimum after the length field: 9 bytes of fixed header and 4
        // bytes of CRC.
        if (secLen < 13) return
        val progInfoLen = ((pkt[secStart + 10].toInt() and 0x0F) shl 8) or (pkt[secStart + 11].toInt() and 0xFF)
        val essStart = secStart + 12 + progInfoLen
        // The stream loop ends 4 bytes before the section end, where the CRC sits.
        val essEnd = secEnd - 4
        if (essStart > essEnd) return

        // Collects, in order, the entries that are kept.
        val kept = ByteArrayOutputStream(essEnd - essStart)
        var changed = false
        var sp = essStart
        // The walk stops at the first entry whose descriptors would overrun the loop.
        while (sp + 5 <= essEnd) {
            val essPid = ((pkt[sp + 1].toInt() and 0x1F) shl 8) or (pkt[sp + 2].toInt() and 0xFF)
            val esiLen = ((pkt[sp + 3].toInt() and 0x0F) shl 8) or (pkt[sp + 4].toInt() and 0xFF)
            val entLen = 5 + esiLen
            if (sp + entLen > essEnd) break
            // Dropped entries are just skipped, so the kept entries close up.
            if (essPid in dropSet) { changed = true } else kept.write(pkt, sp, entLen)
            sp += entLen
        }
        // When no entry is dropped, the packet and its CRC stay exactly as they were.
        if (!changed) return
        val newEss = kept.toByteArray()
        val progInfoEnd = secStart + 12 + progInfoLen
        // section_length field (bytes at secStart+1..2) = (progInfoEnd - (secStart+3)) + newEss.size + 4
        val newSecLenField = (progInfoEnd - (secStart + 3)) + newEss.size + 4
        // The upper 4 bits of this byte hold flags and reserved bits, so they are kept.
        pkt[secStart + 1] = ((pkt[secStart + 1].toInt() and 0xF0) or ((newSecLenField ushr 8) and 0x0F)).toByte()
        pkt[secStart + 2] = (newSecLenField and 0xFF).toByte()
        // ES loop
        System.arraycopy(newEss, 0, pkt, essStart, newEss.size)
        // A shorter stream loop moves the CRC earlier, and the packet bytes after it are filled
        // with 0xFF.
        val secEndNew = essStart + newEss.size + 4
        // CRC32/MPEG-2 over the rewritten section
        val crc = crc32Mpeg2(pkt, secStart, secEndNew - secStart - 4)
        // The CRC is stored big-endian, most significant byte first.
        pkt[secEndNew - 4] = ((crc ushr 24) and 0xFF).toByte()
        pkt[secEndNew - 3] = ((crc ushr 16) and 0xFF).toByte()
        pkt[secEndNew - 2] = ((crc ushr 8) and 0xFF).toByte()
        pkt[secEndNew - 1] = (crc and 0xFF).toByte()
        // Pad to 188-byte packet boundary
        for (pi in secEndNew until pktEnd) pkt[pi] = 0xFF.toByte()
    }

    /**
     * MSB-first CRC with no bit reflection, all-ones initial value and no final XOR. Run over a
     * whole section including its stored CRC, it yields 0.
     */
    private fun crc32Mpeg2(data: ByteArray, offset: Int, len: Int): Int {
        var crc = -1 // 0xFFFFFFFF
        for (i in offset until offset + len) {
            // Each byte enters the top 8 bits of the register.
            crc = crc xor ((data[i].toInt() and 0xFF) shl 24)
            for (j in 0 until 8) {
                // When the top bit is set, the shift carries it out and the polynomial is XORed
                // in.
                crc = if ((crc and Int.MIN_VALUE) != 0) { // 0x80000000
                    (crc shl 1) xor 0x04C11DB7 // CRC-32/MPEG-2 poly
                } else {
                    crc shl 1
                }
            }
        }
        return crc
    }

    // ── MKV audio inspection ───────────────────────────────────────────────────
    fun inspectMkvAudio(buf: ByteArray): List<ContainerAudioTrack>? {
        // Null means no audio tracks were found.
        if (buf.size < 32) return null
        var tracksOff = -1
        var tracksEnd = buf.size

        // Find the Tracks element (0x1654AE6B) and read its size.
        var k = 0
        val maxScan = buf.size - 8
        // Searches byte by byte for the Tracks ID; the first hit that is not a SeekHead reference
        // is taken.
        while (k < maxScan) {
            if ((buf[k].toInt() and 0xFF) == 0x16 &&
                (buf[k + 1].toInt() and 0xFF) == 0x54 &&
                (buf[k + 2].toInt() and 0xFF) == 0xAE &&
                (buf[k + 3].toInt() and 0xFF) == 0x6B &&
                // A SeekHead entry names the Tracks ID inside its SeekID (0x53AB, size 0x84).
                !(k >= 3 && (buf[k - 3].toInt() and 0xFF) == 0x53 && (buf[k - 2].toInt() and 0xFF) == 0xAB)) {
                val sizeOff = k + 4
                // Element sizes are read with the length marker bits removed.
                val extRes = readMkvVint(buf, sizeOff, false)
                if (extRes != null) {
                    tracksOff = sizeOff + extRes.second
                    val sz = (buf.size - tracksOff).toLong()
                    // A size larger than the remaining bytes, such as an unknown-size value,
                    // leaves tracksEnd at the buffer end.
                    if (extRes.first in 1..sz) tracksEnd = tracksOff + extRes.first.toInt()
                    // The search ends at the first hit whose size can be read.
                    break
                }
            }
            k++
        }
        // Without a Tracks element, null is returned.
        if (tracksOff < 0) return null

        val tracks = mutableListOf<ContainerAudioTrack>()
        var off = tracksOff
        val scanEnd = minOf(buf.size, tracksEnd)

        while (off < scanEnd) {
            // Read element ID
            val res = readMkvVint(buf, off, true) ?: break
            val id = res.first
            off += res.second

            // Read element size
            val szRes = readMkvVint(buf, off, false) ?: break
            off += szRes.second
            // Clamping to the remaining bytes means a truncated or unknown-size element is read up
            // to the scan end.
            val size = szRes.first.coerceIn(0L, (scanEnd - off).toLong()).toInt()
            val bodyStart = off
            off += size
            val end = minOf(scanEnd, off)

            // Only TrackEntry children are examined; other elements are stepped over by their
            // size.
            if (id == 0xAEL) { // TrackEntry
                var type = 0
                // FlagDefault counts as set when the entry omits it.
                var tDefault = true
                var name = ""
                var origIso = ""
                var streamLang = ""
                var codec = ""

                var teOff = bodyStart
                // Walks the TrackEntry's children using the same ID and size reading as the outer
                // loop.
                while (teOff < end) {
                    val iRes = readMkvVint(buf, teOff, true) ?: break
                    val iID = iRes.first
                    teOff += iRes.second
                    val iszRes = readMkvVint(buf, teOff, false) ?: break
                    teOff += iszRes.second
                    val iSize = iszRes.first.coerceIn(0L, (end - teOff).toLong()).toInt()
                    val dataOff = teOff
                    teOff += iSize
                    val iEnd = minOf(end, teOff)

                    if (iID == 0x83L) { // TrackType
                        // Only the first byte of TrackType is read; the value 2 marks audio.
                        if (dataOff < iEnd) type = buf[dataOff].toInt() and 0xFF
                    } else if (iID == 0x88L) { // FlagDefault
                        if (dataOff < iEnd) tDefault = (buf[dataOff].toInt() and 0xFF) != 0
                    } else if (iID == 0x86L) { // CodecID
                        // NUL padding and surrounding whitespace are removed.
                        codec = String(buf, dataOff, iEnd - dataOff, Charsets.US_ASCII).trimEnd('\u0000').trim()
                    } else if (iID == 0x22B59CL) { // Language
                        // The legacy language code is lowercased so it can index ISO_639_2_TO_1.
                        origIso = String(buf, dataOff, iEnd - dataOff, Charsets.US_ASCII).trimEnd('\u0000').trim().lowercase()
                    } else if (iID == 0x22B59DL) { // LanguageBCP47
                        streamLang = String(buf, dataOff, iEnd - dataOff, Charsets.US_ASCII).trimEnd('\u0000').trim().lowercase()
                    } else if (iID == 0x536EL) { // Name
                        name = String(buf, dataOff, iEnd - dataOff, Charsets.UTF_8).trimEnd('\u0000').trim()
                    }
                    // Declared data that does not fit means the entry is truncated.
                    if (iSize == 0 && iszRes.first > 0L) break
                }

                if (type == 2) { // Audio
                    // Prefers the first piece of the BCP 47 tag when non-empty. Otherwise the
                    // legacy code is mapped through ISO_639_2_TO_1, or kept as is when the table
                    // has no entry.
                    val lang = streamLang.split(*charArrayOf()).firstOrNull()?.takeIf { it.isNotEmpty() } ?: (ISO_639_2_TO_1[origIso] ?: origIso)
                    tracks.add(ContainerAudioTrack(tDefault, codec, origIso, streamLang, lang, name))
                }
            } else if (id == 0x1F43B675L) { // Cluster: track data is over
                // A Cluster means track headers are over, so the walk stops.
                break
            }
            // Declared data that does not fit means the element is truncated.
            if (size == 0 && szRes.first > 0L) break
        }
        // A file with only non-audio tracks also gives null.
        return if (tracks.isNotEmpty()) tracks else null
    }

    /**
     * Reads an EBML variable-length integer and returns its value with its byte length, or null
     * when it is invalid or runs past the buffer.
     */
    private fun readMkvVint(bytes: ByteArray, pos: Int, keepMarker: Boolean): Pair<Long, Int>? {
        if (pos >= bytes.size) return null
        val first = bytes[pos].toInt() and 0xFF
        if (first == 0) return null   // invalid VINT — avoids infinite loops
        var len = 1
        var mask = 0x80
        // The length is the count of leading zero bits plus one; a first byte of 0x42 gives length
        // 2 and mask 0x40.
        while (len <= 8 && (first and mask) == 0) { mask = mask ushr 1; len++ }
        if (len > 8 || pos + len > bytes.size) return null
        // For bytes 0x42 0x86, an ID keeps the marker and gives 0x4286, while a size strips it and
        // gives 0x0286 = 646.
        val firstVal: Long = if (keepMarker) first.toLong() else (first and (mask - 1)).toLong()
        var v = firstVal
        for (j in 1 until len) {
            v = (v shl 8) or (bytes[pos + j].toLong() and 0xFF)
        }
        return Pair(v, len)
    }

    // ── MP4 audio inspection ───────────────────────────────────────────────────
    fun inspectMp4Audio(buf: ByteArray): List<ContainerAudioTrack>? {
        // Null means no audio track was found.
        if (buf.size < 32) return null
        val tracks = mutableListOf<ContainerAudioTrack>()

        // Reads a big-endian unsigned 32-bit value into a Long so that sizes above 2^31 stay
        // positive.
        fun u32(bs: ByteArray, off: Int): Long = (
            ((bs[off].toLong() and 0xFF) shl 24) or
            ((bs[off + 1].toLong() and 0xFF) shl 16) or
            ((bs[off + 2].toLong() and 0xFF) shl 8) or
            (bs[off + 3].toLong() and 0xFF)
        )

        // Visits the sibling boxes in [start, end) and passes each box's type and body range to
        // fn.
        fun forEachMp4Box(
            bs: ByteArray,
            start: Int,
            end: Int,
            fn: (type: String, bodyStart: Int, bodyEnd: Int) -> Unit
        ) {
            var i = start
            while (i + 8 <= end) {
                val sizeU = u32(bs, i)
                val type = String(bs, i + 4, 4, Charsets.US_ASCII)
                val headerLen: Int
                val size: Long
                when {
                    // A size of 1 means a 64-bit largesize follows the type, making the header 16
                    // bytes.
                    sizeU == 1L && i + 16 <= end -> {
                        headerLen = 16
                        size = (u32(bs, i + 8) shl 32) or u32(bs, i + 12)
                    }
                    // A size of 0 means the box runs to the end of its parent.
                    sizeU == 0L -> {
                        headerLen = 8
                        size = (end - i).toLong()
                    }
                    else -> {
                        headerLen = 8
                        size = sizeU
                    }
                }
                // An impossible size stops the walk of these siblings; this includes size 1
                // without room for the largesize, which is then read as 1.
                if (size < headerLen || size > (end - i)) break
                val boxEnd = i + size.toInt()
                fn(type, i + headerLen, boxEnd)
                i = boxEnd
            }
        }

        // Only moov at the top level is entered.
        forEachMp4Box(buf, 0, buf.size) { topType, bodyStart, bodyEnd ->
            if (topType != "moov") return@forEachMp4Box
            forEachMp4Box(buf, bodyStart, bodyEnd) { moovType, trakStart, trakEnd ->
                if (moovType != "trak") return@forEachMp4Box
                // These values are reset for each trak, so every track is judged on its own boxes.
                var isAudioTrack = false
                var mediaLang = ""
                var handlerName = ""

                forEachMp4Box(buf, trakStart, trakEnd) { trakChildType, mdiaStart, mdiaEnd ->
                    if (trakChildType != "mdia") return@forEachMp4Box
                    forEachMp4Box(buf, mdiaStart, mdiaEnd) { mdiaType, boxStart, boxEnd ->
                        if (mdiaType == "" && boxStart + 22 <= boxEnd) {
                            // The version byte decides the width of the time fields before the
                            // language.
                            val ver = buf[boxStart].toInt() and 0xFF
                            // The language sits after the version/flags and time fields: 20 bytes
                            // for version 0 and 32 bytes for version 1.
                            val langOff = if (ver == 1) boxStart + 32 else boxStart + 20
                            if (langOff + 2 <= boxEnd) {
                                // Three 5-bit letters are packed, each stored as its code minus
                                // 0x60; 0x55C4 unpacks to 'u', 'n', 'd'.
                                val packed = ((buf[langOff].toInt() and 0xFF) shl 8) or (buf[langOff + 1].toInt() and 0xFF)
                                val c0 = ((packed ushr 10) and 0x1F) + 96
                                val c1 = ((packed ushr 5) and 0x1F) + 96
                                val c2 = (packed and 0x1F) + 96
                                // The code is kept only when all three letters are a to z.
                                if (c0 in 97..122 && c1 in 97..122 && c2 in 97..122)
                                    mediaLang = String(charArrayOf(c0.toChar(), c1.toChar(), c2.toChar())).lowercase()
                            }
                        } else if (mdiaType == "" && boxStart + 12 <= boxEnd) {
                            // The handler type "soun" sits at body offset 8, after version/flags
                            // and pre_defined, and marks the track as audio.
                            if (String(buf, boxStart + 8, 4, Charsets.US_ASCII) == "soun") {
                                isAudioTrack = true
                            }
                        } else if (mdiaType == "minf") {
                            forEachMp4Box(buf, boxStart, boxEnd) { minfType, innerStart, innerEnd ->
                                if (minfType != "") return@forEachMp4Box
                                forEachMp4Box(buf, innerStart, innerEnd) { stblType, gStart, gEnd ->
                                    if (stblType == "" && gStart + 16 <= gEnd) {
                                        // Four ASCII bytes at body offset 12 of the matching
                                        // grandchild box are stored in the codec field of the
                                        // track.
                                        handlerName = String(buf, gStart + 12, 4, Charsets.US_ASCII).trim()
                                    }
                                }
                            }
                        }
                    }
                }
                if (isAudioTrack) {
                    val origIso = mediaLang
                    val lang = ISO_639_2_TO_1[origIso] ?: origIso
                    // Without a default flag from the file, only the first audio track is marked
                    // default.
                    tracks.add(ContainerAudioTrack(tracks.isEmpty(), handlerName, origIso, "", lang, ""))
                }
            }
        }
        return if (tracks.isNotEmpty()) tracks else null
    }

    // ── H264 SPS size detection ────────────────────────────────────────────────
    fun parseH264SpsSizeFromAnnexB(buf: ByteArray): Pair<Int, Int>? {
        // Searches Annex B start codes for an SPS and returns its coded size after cropping, or
        // null.
        var i = 0
        // Try each SPS in turn until one yields plausible dimensions.
        while (i < buf.size - 5) {
            // 1. Find the next SPS NAL (type 7)
            var spsOff = -1
            while (i < buf.size - 5) {
                // Matches 00 00 01 followed by NAL type 7; a four-byte start code is found through
                // its last three bytes.
                if (buf[i].toInt() == 0 && buf[i+1].toInt() == 0 && buf[i+2].toInt() == 1 && (buf[i+3].toInt() and 0x1F) == 7) {
                    spsOff = i + 4
                    break
                }
                i++
            }
            // Once no further SPS exists, the whole search ends with null.
            if (spsOff < 0 || spsOff + 4 >= buf.size) return null
            // Moving i past this SPS means a failed parse goes on to the next one.
            i = spsOff

            // 2. Unescape RBSP
            val rbsp = ArrayList<Int>(96)
            var j = spsOff
            while (j < buf.size && rbsp.size < 96) {
                // The next start code ends this NAL.
                if (j + 2 < buf.size && buf[j].toInt() == 0 && buf[j+1].toInt() == 0 && buf[j+2].toInt() == 1) break
                // An emulation prevention sequence 00 00 03 unescapes to 00 00, and the 03 byte is
                // dropped.
                if (j + 2 < buf.size && buf[j].toInt() == 0 && buf[j+1].toInt() == 0 && buf[j+2].toInt() == 3) {
                    rbsp.add(0); rbsp.add(0)
                    j += 3
                    continue
                }
                rbsp.add(buf[j].toInt() and 0xFF)
                j++
            }
            // Too few bytes for the fixed fields means the next SPS is tried.
            if (rbsp.size < 4) continue

            var bitOff = 0
            // Reading past the end gives zero bits instead of failing.
            fun readBit(): Int {
                if (bitOff / 8 >= rbsp.size) return 0
                val b = (rbsp[bitOff / 8] ushr (7 - (bitOff % 8))) and 1
                bitOff++
                return b
            }
            fun readBits(n: Int): Int {
                var v = 0
                for (bit in 0 until n) v = (v shl 1) or readBit()
                return v
            }
            // Exp-Golomb coding: n leading zeros, a 1, then n bits give 2^n−1 plus those bits. For
            // 00111, n is 2, the bits are 3, and the value is 6. The count of leading zeros is
            // capped at 20.
            fun readUe(): Int {
                var lzCount = 0
                while (readBit() == 0 && lzCount < 20) lzCount++
                if (lzCount == 0) return 0
                return (1 shl lzCount) - 1 + readBits(lzCount)
            }
            fun readSe(): Int {
                val u = readUe()
                // Maps odd codes to positive values and even codes to negative ones: 1→1, 2→−1,
                // 3→2.
                return if (u and 1 == 1) (u + 1) / 2 else -(u / 2)
            }

            val profileIdc = readBits(8)
            readBits(8) // constraints
            readBits(8) // level_idc
            readUe() // sps_id

            // These profiles carry chroma format, bit depth and optional scaling lists before the
            // frame-number fields.
            if (profileIdc in setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)) {
                val chromaFmt = readUe()
                // separate_colour_plane_flag is present only for chroma format 3.
                if (chromaFmt == 3) readBit()
                readUe() // bit_depth_luma_minus8
                readUe() // bit_depth_chroma_minus8
                readBit() // qpprime_y_zero_transform_bypass_flag
                val ssm = readBit()
                // When scaling matrices are present, 8 or 12 lists may follow: the first 6 hold 16
                // entries, the rest hold 64. A delta is read only while the next scale is
                // non-zero.
                if (ssm == 1) {
                    val nCount = if (chromaFmt != 3) 8 else 12
                    for (lidx in 0 until nCount) {
                        if (readBit() == 1) {
                            val szC = if (lidx < 6) 16 else 64
                            var lastS = 8
                            var nextS = 8
                            for (idx in 0 until szC) {
                                if (nextS != 0) nextS = (lastS + readSe() + 256) % 256
                                lastS = if (nextS == 0) lastS else nextS
                            }
                        }
                    }
                }
            }

            readUe() // log2_max_frame_num_minus4
            val picOrderCntType = readUe()
            // POC type 0 carries one extra field; type 1 carries a flag, two offsets and a cycle
            // of offsets, capped at 64 for the loop.
            if (picOrderCntType == 0) readUe()
            else if (picOrderCntType == 1) {
                readBit(); readSe(); readSe()
                val numRefFrames = readUe()
                for (nr in 0 until numRefFrames.coerceAtMost(64)) readSe()
            }

            // Skips max_num_ref_frames and gaps_in_frame_num_allowed_flag.
            readUe(); readBit()
            val picWidthInMbsMinus1 = readUe()
            val picHeightInMapUnitsMinus1 = readUe()
            // When frame_mbs_only is 0, the height counts field pairs, so it is doubled below, and
            // the adaptive flag that follows is skipped.
            val frameMbsOnly = readBit()
            if (frameMbsOnly == 0) readBit()
            // Skips direct_8x8_inference_flag.
            readBit()

            var cL = 0; var cR = 0; var cT = 0; var cB = 0
            if (readBit() == 1) { cL = readUe(); cR = readUe(); cT = readUe(); cB = readUe() }

            // The crop is applied in 2-pixel steps. For 1920×1080 the width is 16×120 = 1920, and
            // with 68 map units and a bottom crop of 4 the height is 1088 − 8 = 1080.
            val width = 16 * (picWidthInMbsMinus1 + 1) - 2 * (cL + cR)
            val height = 16 * ((2 - frameMbsOnly) * (picHeightInMapUnitsMinus1 + 1)) - 2 * (cT + cB)
            // Values outside these ranges are treated as a misparse, and the next SPS is tried.
            if (width in 160..8192 && height in 90..4320) return Pair(width, height)
        }
        return null
    }

    // ── HLS manifest rewriting ─────────────────────────────────────────────────
    private fun resolvePlaylistUri(base: URI?, raw: String): String {
        // Absolute http(s) URIs are returned unchanged without parsing.
        if (raw.startsWith("http://", ignoreCase = true) || raw.startsWith("https://", ignoreCase = true)) return raw
        if (base == null) return raw
        // When resolving fails, it is retried once with spaces encoded and brackets removed; if
        // that also fails, the raw text is kept.
        return try { base.resolve(raw).toString() } catch (_: Throwable) {
            try { base.resolve(raw.replace(" ", "%20").replace("[", "").replace("]", "")).toString() } catch (_: Throwable) { raw }
        }
    }

    fun rewriteHlsPlaylist(
        text: String,
        baseUrl: String,
        origLang: String = "",
        stripSubtitles: Boolean = true,
        makeProxyUrl: (String, Boolean) -> String
    ): String {
        // Captures the quoted value of each URI attribute in a tag line.
        val tagUriRe = Regex("URI=\"([^\"]+)\"")
        // Any segment-level tag marks a media playlist; otherwise the text is handled as a master
        // playlist.
        val isMedia = text.contains("#EXTINF:") || text.contains("#EXT-X-TARGETDURATION") || text.contains("#EXT-X-BYTERANGE")
        // An unparsable base URL leaves relative URIs unresolved but still proxied.
        val base = try { URI(baseUrl) } catch (_: Throwable) { null }

        // Audio renditions are reordered only in master playlists, and only when an original
        // language is given.
        val srcLines = if (!isMedia && origLang.isNotBlank()) {
            reorderMasterAudioForOrigLang(text.lines(), origLang)
        } else text.lines()

        return srcLines.mapNotNull { rawLine ->
            val line = rawLine.trim()
            // Blank lines are kept exactly as they were.
            if (line.isEmpty()) return@mapNotNull rawLine
            if (line.startsWith("#")) {
                // With stripSubtitles, tag lines passing the prefix test that declare
                // TYPE=SUBTITLES are removed entirely.
                if (stripSubtitles && line.startsWith("") && line.contains("TYPE=SUBTITLES", ignoreCase = true)) return@mapNotNull null
                val filteredLine = if (stripSubtitles && line.startsWith("")) {
                    // Removes the SUBTITLES group reference, along with its leading comma, from
                    // the matching tag lines.
                    rawLine.replace(Regex(",?SUBTITLES=\"[^\"]*\""), "")
                } else rawLine

                // Every URI attribute in a tag line is resolved and proxied with false as the
                // second argument.
                filteredLine.replace(tagUriRe) { m ->
                    val abs = resolvePlaylistUri(base, m.groupValues[1])
                    "URI=\"" + makeProxyUrl(abs, false) + "\""
                }
            } else {
                // Non-tag lines are URIs, and the second argument is true only for media
                // playlists, where these lines are segments.
                val abs = resolvePlaylistUri(base, line)
                makeProxyUrl(abs, isMedia)
            }
        }.joinToString("\n")
    }

    // ── HLS master audio reordering ───────────────────────────────────────────
    private fun reorderMasterAudioForOrigLang(lines: List<String>, origLang: String): List<String> {
        // Renditions matching the original language, in input order.
        val origMatches = mutableListOf<String>()
        val others = mutableListOf<String>()
        var firstAudioIdx = -1
        val preamble = mutableListOf<String>()

        for (line in lines) {
            val t = line.trim()
            // A line is audio when it passes the prefix test and declares TYPE=AUDIO.
            val isAudio = t.startsWith("") && t.contains("TYPE=AUDIO", ignoreCase = true)
            if (isAudio) {
                // Records where, among the non-audio lines, the audio block first appeared.
                if (firstAudioIdx < 0) firstAudioIdx = preamble.size
                val lang = Regex("LANGUAGE=\"([^\"]+)\"").find(line)?.groupValues?.get(1) ?: ""
                val name = Regex("NAME=\"([^\"]+)\"").find(line)?.groupValues?.get(1) ?: ""
                // Language and name are joined so that either one can carry the language signal.
                val signal = "$lang $name".trim()
                // Requires a real language match without the original-version shortcut, and no
                // foreign dub tag in the same text.
                if (matchesAudioLang(signal, origLang, false) && !hasForeignDubTag(signal, origLang)) {
                    origMatches.add(line)
                } else {
                    others.add(line)
                }
            } else {
                preamble.add(line)
            }
        }

        // With no original-language rendition, the lines are returned unchanged, in their original
        // order.
        if (origMatches.isEmpty() || firstAudioIdx < 0) return lines

        fun setAttr(s: String, key: String, value: String): String {
            // Replaces an existing YES/NO value, or otherwise appends ",KEY=value" to the line.
            val re = Regex("$key=(YES|NO)", RegexOption.IGNORE_CASE)
            return if (re.containsMatchIn(s)) s.replace(re, "$key=$value")
            else "$s,$key=$value"
        }

        // Only the first matching rendition gets YES for both DEFAULT and AUTOSELECT; every other
        // audio line gets the other value.
        val ordered = origMatches.mapIndexed { i, l ->
            val v = if (i == 0) "YES" else ""
            setAttr(setAttr(l, "DEFAULT", v), "AUTOSELECT", v)
        } + others.map { l ->
            setAttr(setAttr(l, "DEFAULT", ""), "AUTOSELECT", "")
        }

        // All audio lines are placed as one block where the first audio line was. For [A, X1, B,
        // X2], where X lines are audio, the result is [A, ordered X lines, B].
        return buildList {
            addAll(preamble.subList(0, firstAudioIdx))
            addAll(ordered)
            addAll(preamble.subList(firstAudioIdx, preamble.size))
        }
    }

    /**
     * Joins the collected TS payload pieces into one buffer for the SPS search.
     */
    private fun concat(parts: List<ByteArray>): ByteArray {
        var total = 0
        for (p in parts) total += p.size
        val out = ByteArray(total)
        var pos = 0
        for (p in parts) {
            p.copyInto(out, pos)
            pos += p.size
        }
        return out
    }

    /**
     * Null or blank text never matches.
     */
    fun isAnimeFranchise(str: String?): Boolean =
        !str.isNullOrBlank() && ANIME_FRANCHISE_RE.containsMatchIn(str)

    // ── Title matching ─────────────────────────────────────────────────────────
    fun normMatchTitle(raw: String): String {
        // Removes a leading "download" word before tag stripping.
        var t = raw.trim().replace(Regex("^\\s*download\\s+", RegexOption.IGNORE_CASE), "")
        // Strip trailing release tags iteratively
        repeat(5) {
            val next = t.replace(TRAILING_RELEASE_TAGS_RE, "").trim()
            if (next == t || next.isBlank()) return@repeat
            t = next
        }
        // After lowercasing, "&" and "+" become " and ", so "Tom & Jerry" and "Tom and Jerry"
        // normalise alike before the last three pattern passes.
        return t.lowercase()
            .replace("&", " and ")
            .replace("+", " and ")
            .replace(Regex(""), "")
            .replace(Regex(""), " ")
            .replace(Regex(""), " ")
            .trim()
    }

    /**
     * Collects the sequel markers used to keep different installments apart in scoreTitleMatch.
     */
    fun extractInstallmentTokens(rawTitle: String): Set<String> {
        val norm = normMatchTitle(rawTitle)
        if (norm.isBlank()) return emptySet()
        val out = mutableSetOf<String>()
        norm.split(*charArrayOf()).filter { it.isNotBlank() }.forEach { tok ->
            val mapped = ROMAN_INSTALLMENT_MAP[tok]
            // A mapped roman numeral adds its digit, and the raw token is not checked again.
            if (mapped != null) { out.add(mapped); return@forEach }
            if (tok.matches(INSTALLMENT_NUM_RE)) out.add(tok)
        }
        return out
    }

    /**
     * Scores 0 to 100. 100 means equal normalised titles, 96 means equal token sets, and 15 means
     * differing installment tokens; otherwise the score is token overlap plus a suffix bonus.
     */
    fun scoreTitleMatch(candTitle: String, targetTitle: String): Int {
        val cand = normMatchTitle(candTitle)
        val target = normMatchTitle(targetTitle)
        if (cand.isBlank() || target.isBlank()) return 0
        if (cand == target) return 100
        val candNums = extractInstallmentTokens(candTitle)
        val targetNums = extractInstallmentTokens(targetTitle)
        // Different installment sets cap the score at 15, well below the 70 needed by
        // isValidTitleMatch, so "Saga II" and "Saga III" are rejected.
        if (candNums != targetNums) return 15

        val candTokens = cand.split(*charArrayOf()).filter { it.isNotBlank() }
        val targetTokens = target.split(*charArrayOf()).filter { it.isNotBlank() }
        // Stop words are ignored unless a title consists only of stop words.
        val candSet = (candTokens.filter { it !in STOP_TITLE_WORDS }.ifEmpty { candTokens }).toSet()
        val targetSet = (targetTokens.filter { it !in STOP_TITLE_WORDS }.ifEmpty { targetTokens }).toSet()
        if (candSet.isEmpty() || targetSet.isEmpty()) return 0
        if (candSet == targetSet) return 96

        val inter = candSet.intersect(targetSet).size
        if (inter == 0) return 0
        // The score is Jaccard overlap: shared tokens over all distinct tokens.
        val union = candSet.size + targetSet.size - inter
        // Bonus when one multi-word title is a suffix of the other.
        val suffixBonus = if (minOf(candSet.size, targetSet.size) >= 2 &&
            (target.endsWith(" $cand") || cand.endsWith(" $target"))) 28 else 0

        // With no stop words and equal installment tokens, {lost, city} against {lost, city, gold}
        // scores 66 and fails the 70 threshold. "city gold" against "lost city gold" scores 66 +
        // 28 = 94.
        return (inter * 100.0 / union + suffixBonus).toInt().coerceIn(0, 100)
    }

    fun isValidTitleMatch(candidateTitle: String, expectedTitles: List<String>): Boolean {
        val titles = expectedTitles.filter { it.isNotBlank() }
        // No usable expected titles, or a blank candidate, counts as a pass rather than a
        // rejection.
        if (titles.isEmpty() || candidateTitle.isBlank()) return true
        // One expected title scoring at least 70 is enough.
        return titles.any { scoreTitleMatch(candidateTitle, it) >= 70 }
    }

    fun extractYearsFromText(text: String): List<Int> {
        if (text.isBlank()) return emptyList()
        // Reads capture group 1, keeps years from 1920 to 2035, and removes repeats while keeping
        // first-seen order.
        return YEAR_EXTRACT_RE.findAll(text)
            .mapNotNull { it.groupValues[1].toIntOrNull() }
            .filter { it in 1920..2035 }
            .distinct()
            .toList()
    }

    fun isValidYearMatch(candidateYear: Int?, expectedYear: String, mediaType: String, season: Int?): Boolean {
        // Only the first four characters are parsed, so "2019-05-01" gives 2019; an unparsable
        // expected year passes everything.
        val exp = expectedYear.trim().take(4).toIntOrNull() ?: return true
        // A missing candidate year is not held against the match.
        if (candidateYear == null) return true
        // When the media type test passes and the season is above 1 (null counts as 1), later
        // seasons may appear up to 12 years on; expected 2010 accepts 2009 to 2022.
        if (mediaType.equals("", ignoreCase = true) && (season ?: 1) > 1) {
            return candidateYear in (exp - 1)..(exp + 12)
        }
        // Otherwise one year either side is allowed, to cover release-date differences.
        return kotlin.math.abs(candidateYear - exp) <= 1
    }

    fun isValidWpPageForMedia(
        pageUrl: String,
        pageHeadingOrTitle: String,
        expectedTitles: List<String>,
        expectedYear: String,
        mediaType: String,
        season: Int?,
        episode: Int?
    ): Boolean {
        // The slug is the last path segment; an unparsable URL gives an empty slug.
        val slugRaw = try {
            URI(pageUrl).path.trim(*charArrayOf()).substringAfterLast('/')
        } catch (_: Throwable) { "" }
        val slugText = slugRaw.replace('-', ' ').replace('_', ' ')
        val candidateText = if (pageHeadingOrTitle.isNotBlank()) pageHeadingOrTitle else slugText
        if (expectedTitles.isNotEmpty() && candidateText.isNotBlank()) {
            val headingOk = isValidTitleMatch(candidateText, expectedTitles)
            val slugOk = slugText.isNotBlank() && isValidTitleMatch(slugText, expectedTitles)
            // The page is rejected only when neither the heading nor the slug reaches the title
            // threshold.
            if (!headingOk && !slugOk) return false
        }

        val combined = "$pageHeadingOrTitle $slugText"
        val expYear = expectedYear.trim().take(4).toIntOrNull()
        // Years that are part of an expected title are ignored on the page unless equal to the
        // expected year. For an expected title "Escape 1997" with year 1981, a page year of 1997
        // is ignored.
        val expectedTitleYears = expectedTitles.flatMap { extractYearsFromText(it) }.toSet()
        val pageYears = extractYearsFromText(combined).filter { othYear ->
            if (expectedTitleYears.contains(othYear) && (expYear == null || othYear != expYear)) false else true
        }
        // If any remaining page year fits, the year check passes; a page without years passes.
        if (expYear != null && pageYears.isNotEmpty()) {
            val yearOk = pageYears.any { isValidYearMatch(it, expectedYear, mediaType, season) }
            if (!yearOk) return false
        }

        // The season checks run only when the media type test passes and a positive season is
        // requested.
        if (mediaType.equals("", ignoreCase = true) && season != null && season > 0) {
            val completeSeries = Regex("\\b(complete\\s+series|all\\s+seasons)\\b", RegexOption.IGNORE_CASE).containsMatchIn(combined)
            // A complete-series page is accepted for any season.
            if (completeSeries) return true

            val seasons = mutableSetOf<Int>()
            // A range such as 1–3 adds seasons 1, 2 and 3; ranges that are reversed, start below
            // 1, or span more than 15 seasons are ignored.
            WP_SEASON_RANGE_RE.findAll(combined).forEach { m ->
                val a = m.groupValues[1].toIntOrNull() ?: return@forEach
                val b = m.groupValues[2].toIntOrNull() ?: return@forEach
                if (a in 1..b && b - a <= 15) for (x in a..b) seasons.add(x)
            }
            WP_SEASON_SINGLE_RE.findAll(combined).forEach { m ->
                val sval = m.groupValues[1].let { if (it.isBlank()) m.groupValues[2] else it }
                sval.toIntOrNull()?.let { if (it in 1..50) seasons.add(it) }
            }
            // A page naming no season passes; one naming only other seasons fails.
            if (seasons.isNotEmpty() && !seasons.contains(season)) return false
        }
        return true
    }

    fun isValidCastleDetailForMedia(
        castleTitle: String,
        publishTimeRaw: Long?,
        castleMovieType: Int?,
        expectedTitles: List<String>,
        expectedYear: String,
        mediaType: String
    ): Boolean {
        // A non-blank title that matches no expected title rejects the record.
        if (castleTitle.isNotBlank() && expectedTitles.isNotEmpty() && !isValidTitleMatch(castleTitle, expectedTitles)) return false
        if (castleMovieType != null && castleMovieType > 0) {
            // Type 2 is rejected when the media type test passes; other types are not checked.
            if (castleMovieType == 2 && mediaType.equals("", ignoreCase = true)) return false
        }
        if (publishTimeRaw != null && publishTimeRaw > 0) {
            // Values above 10^10 are taken as milliseconds and smaller ones as seconds;
            // 1_600_000_000 becomes 1_600_000_000_000 ms.
            val ms = if (publishTimeRaw > 10_000_000_000L) publishTimeRaw else publishTimeRaw * 1000L
            // The year is read in UTC, so it does not depend on the device time zone.
            val cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"))
            cal.timeInMillis = ms
            val py = cal.get(java.util.Calendar.YEAR)
            // Publish years outside 1920 to 2035 are ignored rather than rejected.
            if (py in 1920..2035 && !isValidYearMatch(py, expectedYear, mediaType, null)) return false
        }
        return true
    }

    fun isValidPurstreamSheetForMedia(
        sheetTmdbId: String?,
        sheetType: String?,
        sheetTitle: String?,
        sheetYear: String?,
        expectedTmdbId: String,
        mediaType: String,
        expectedTitles: List<String>,
        expectedYear: String
    ): Boolean {
        // A blank id, "0" or "null" counts as absent.
        val sTid = sheetTmdbId?.trim()?.takeIf { it.isNotBlank() && it != "0" && it != "null" }
        val eTid = expectedTmdbId.trim()

        // Two ids that are both present and different reject the sheet at once.
        if (sTid != null && eTid.isNotBlank() && sTid != eTid) return false

        val sType = sheetType?.trim()?.lowercase().orEmpty()
        if (sType.isNotBlank()) {
            val expMov = mediaType.equals("movie", ignoreCase = true)
            val sheetMov = sType == "movie" || sType == "film"
            val sheetSer = sType in setOf("", "series", "serie", "show", "anime")
            // A sheet type marked as a series rejects a movie request, and a movie type rejects
            // any other request; unrecognised types pass.
            if (expMov && sheetSer) return false
            if (!expMov && sheetMov) return false
        }

        // Title and year are checked only without a sheet id, since a matching or absent expected
        // id decides otherwise.
        if (sTid == null) {
            if (!sheetTitle.isNullOrBlank() && expectedTitles.isNotEmpty() && !isValidTitleMatch(sheetTitle, expectedTitles)) return false
            val sy = sheetYear?.trim()?.take(4)?.toIntOrNull()
            if (sy != null && !isValidYearMatch(sy, expectedYear, mediaType, null)) return false
        }
        return true
    }

    // ── Anime episode title validation ─────────────────────────────────────────
    fun isValidAnimeEpisodeStreamTitle(streamNameOrTitle: String, expectedTitles: List<String>): Boolean {
        // Blank input or no expected titles is not held against the stream.
        if (streamNameOrTitle.isBlank() || expectedTitles.isEmpty()) return true
        // Strips one leading source label from a fixed list, together with its separator.
        var src = streamNameOrTitle.replace(
            Regex("^(?:reanime|kurage|megaplay)\\s*(?:-|•|:|\\|)\\s*", RegexOption.IGNORE_CASE), ""
        ).trim()
        // Text without an episode marker passes.
        val m = ANIME_EP_PREFIX_RE.find(src) ?: return true
        val prefix = m.groupValues[1].trim()
        // Prefixes under three characters are too short to judge and pass.
        if (prefix.length < 3) return true
        // A prefix that is only a generic word such as "Server" or "Sub" carries no title and
        // passes.
        if (Regex("^(?:server|stream|source|episode|sub|dub|raw|vostfr|hd|sd)$", RegexOption.IGNORE_CASE).matches(prefix)) return true
        return isValidTitleMatch(prefix, expectedTitles)
    }

    /**
     * Classify a video frame's dimensions into a resolution tier
     * (2160/1440/1080/720/540/480/360) using width, height and pixel area,
     * so cropped widescreen frames (e.g. 1920×804) land in their nominal tier.
     */
    fun classifyVideoTierHeight(w: Int, h: Int): Int {
        // Both dimensions unknown gives 0, which qualityFromDims turns into an empty label.
        if (w <= 0 && h <= 0) return 0
        val area = w.toLong() * h.toLong()
        // Any single strong signal (width, height or area) is enough for a tier, so a 4000-wide
        // frame with unknown height is 2160.
        if (w >= 3800 || h >= 2000 || area >= 5_800_000L) return 2160
        if (w >= 2480 || h >= 1380 || area >= 2_900_000L) return 1440
        // 1920×804 is not 1440 (width, height and area are all below), but width ≥1880 and height
        // ≥760 make it 1080.
        if ((w >= 1880 && h >= 760) || h >= 1000 || area >= 1_420_000L) return 1080
        if ((w >= 1240 && h >= 520) || h >= 680 || area >= 680_000L)  return 720
        if ((w >= 940 && h >= 390) || h >= 520 || area >= 460_000L)  return 540
        if ((w >= 800 && h >= 340) || h >= 440 || area >= 280_000L)  return 480
        // Any positive height up to 390 that reaches this point is labelled 360.
        if (h in 1..390) return 360
        // For example, 500×400 fails every tier test and returns 400.
        if (h > 0) return h   // preserve exact height for unusual downscales
        // Reached only when the height is 0 or below but the width is positive and below the tier
        // thresholds, such as 500×0.
        return 360   // unknown height — conservative SD fallback
    }
}
