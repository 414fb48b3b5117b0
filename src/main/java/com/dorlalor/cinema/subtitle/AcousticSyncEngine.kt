/*
 * Aligns subtitle cues with a media's audio by correlating a speech-band loudness envelope against
 * a 0/1 mask of cue timing, with 10 bins per second on both sides. For HLS, runTier1HlsSync loads
 * the playlists through parseHlsPlaylist and picks window centres with pickDialogueCenters. For
 * each centre, decodeHlsSegmentWindow downloads, decrypts and demuxes a few segments,
 * decodeAudioToSpeechRms turns them into an envelope, and normalizeRmsToSpeechEnv normalizes it.
 * solveAcousticAlignment then searches speed scales and offsets. solveLiveRingAlignment runs an
 * offset-only search on samples taken during playback. The only shared state is
 * acousticWindowCache, which lets a later call skip all network and decode work.
 */
package com.dorlalor.cinema.subtitle

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import com.dorlalor.cinema.core.model.SubtitleCue
import com.dorlalor.cinema.core.model.SubtitlePiecewiseSegment
import com.dorlalor.cinema.core.network.EnigmaHttpClient
import com.dorlalor.cinema.player.EnigmaAudioProcessor
import com.dorlalor.cinema.player.LiveAcousticSample
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.io.use
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * AcousticSyncEngine — sinkronisasi subtitle dengan mencocokkan envelope RMS audio (HLS / ring live)
 * terhadap posisi cue dialog.
 *
 * Model: `waktuCue = scale * waktuAudio + offset`; [Companion.acousticToBakeTransform] membaliknya
 * jadi transform yang menggeser cue ke waktu audio.
 */
class AcousticSyncEngine(
    internal val http: EnigmaHttpClient,
    private val cacheDir: File,
) {

    // Cache jendela akustik per kunci: (durasi media, jendela).
    internal val acousticWindowCache = ConcurrentHashMap<String, Pair<Double, List<AcousticWindow>>>()

    /**
     * Empties the cache, so the next runTier1HlsSync for any key downloads and decodes again.
     */
    fun clearCache() { acousticWindowCache.clear() }

    /**
     * Ambil cue yang kemungkinan besar berisi ucapan: buang cue non-dialog ([..], (..), ♪..♪),
     * lalu buang cue prolog/epilog yang terpisah jauh dari cue lain.
     */
    fun extractSpeechCuesForAlign(cues: List<SubtitleCue>): List<SubtitleCue> {
        // Callers check the size of the returned list, so empty input gives an empty list rather
        // than an error.
        if (cues.isEmpty()) return emptyList()
        // buang cue non-dialog hanya kalau sisanya masih ≥10 cue
        val stripped = cues.filter { c -> !c.text.trim().matches(Regex("^[\\[(\\u266A].*[\\])\\u266A]$")) }
        // The regex matches trimmed text that begins with '[', '(' or ♪ and ends with ']', ')' or
        // ♪. Those cues are dropped only when at least 10 cues remain; otherwise the full list is
        // used unchanged.
        var work = if (stripped.size >= 10) stripped else cues
        // cue pertama di awal yang terpisah ≥10s dari cue berikutnya = prolog
        if (work.size >= 25 && work[0].start < 15.0 && (work[1].start - work[0].end) >= 10.0) work = work.subList(1, work.size)
        // cue terakhir yang terpisah ≥15s dari cue sebelumnya = epilog
        if (work.size >= 25 && (work.last().start - work[work.size - 2].end) >= 15.0) work = work.subList(0, work.size - 1)
        // Prolog and epilog trimming runs only on lists of 25 or more cues, so short lists are
        // never shortened here. Each trim removes at most one cue at each end.
        return work
    }

    /**
     * Normalisasi RMS jadi envelope ucapan: kurangi lantai noise lokal (persentil 20% dalam ±25 bin),
     * kompres log, lalu jadikan zero-mean. Mengembalikan envelope dan norma L2-nya.
     */
    fun normalizeRmsToSpeechEnv(rms: FloatArray): Pair<FloatArray, Float> {
        // Returns an empty envelope with norm 0 for empty input; callers treat a norm at or below
        // 1e-4 as unusable.
        val n = rms.size
        val out = FloatArray(n)
        if (n == 0) return Pair(out, 0f)
        // 51 slots hold the largest neighbourhood, bin i plus 25 bins on each side. The window
        // shrinks near the ends.
        val scratch = FloatArray(51)
        var sum = 0.0
        for (i in 0 until n) {
            val lo = max(0, i - 25)
            val last = min(n - 1, i + 25) - lo
            val cnt = last + 1
            for (j in 0 until cnt) scratch[j] = rms[lo + j]
            scratch.sort(0, cnt)
            // The noise floor is the 20th-percentile value of the sorted neighbourhood. With a
            // full window, cnt=51 gives index 10. At i=0 the window is 26 bins, so cnt=26 gives
            // index 5.
            val noise = scratch[(cnt * 0.2).toInt().coerceIn(0, last)]
            // Excess over the local floor is measured relative to that floor, negatives are
            // clamped to 0, and the result is compressed with ln(1+x). Example: rms 0.05 and noise
            // 0.01 give 0.04/0.012≈3.33, and ln(4.33)≈1.47.
            out[i] = ln(max(0.0, ((rms[i] - noise) / max(1e-5f, noise + 0.002f)).toDouble()) + 1.0).toFloat()
            sum += out[i]
        }
        // Subtracting the mean makes the envelope zero-sum. The correlation in
        // solveAcousticAlignment depends on this: a sum of env over masked bins then equals the
        // covariance with the mask.
        val mean = sum / max(1, n)
        var sq = 0.0
        for (i in 0 until n) {
            val c = (out[i] - mean).toFloat()
            out[i] = c
            sq += (c * c).toDouble()
        }
        // The second value is the L2 norm of the centred envelope, not a per-sample deviation. The
        // correlation formulas divide by it as the envelope side of a Pearson denominator.
        return Pair(out, sqrt(sq).toFloat())
    }

    /**
     * Pilih k titik tengah (detik) dengan kepadatan dialog sedang, tersebar merata sepanjang media.
     * Kalau kandidat kurang, pakai posisi tetap relatif terhadap durasi.
     */
    fun pickDialogueCenters(cues: List<SubtitleCue>, maxDur: Double, k: Int = 7): List<Double> {
        // Each candidate pairs a centre time with a score for how typical its dialogue density is.
        val cands = mutableListOf<Pair<Double, Double>>()
        // Centres step by 25 s, from max(70 s, 8% of duration) up to 87% of duration. Example: a
        // 6000 s film scans 480, 505, … up to 5220.
        var c = max(70.0, 0.08 * maxDur)
        val hi = 0.87 * maxDur
        if (cues.size >= 20) {
            while (c <= hi) {
                // This selects cues that overlap the 30 s window [c−15, c+15].
                val inWin = cues.filter { it.end >= c - 15 && it.start <= 15 + c }
                if (inWin.size >= 4) {
                    var covered = 0.0
                    // Sums each cue's overlap with the window. Overlapping cues are each counted,
                    // so covered can exceed the length they really span together.
                    for (cue in inWin) covered += min(c + 15, cue.end) - max(c - 15, cue.start)
                    val density = covered / 30.0
                    // Only windows with 23–74% cue coverage qualify. The score is cue count times
                    // closeness to 48%: 6 cues at density 0.50 score 6×0.98=5.88.
                    if (density in 0.23..0.74) cands.add(Pair(c, inWin.size * (1.0 - abs(density - 0.48))))
                }
                c += 25.0
            }
        }
        // Too few candidates, or fewer than 20 cues, gives five fixed fractions of the duration,
        // whatever k is.
        if (cands.size < k) return listOf(0.14, 0.3, 0.48, 0.65, 0.8).map { it * maxDur }
        // bagi kandidat jadi k kelompok berurutan, ambil skor terbaik tiap kelompok
        return (0 until k).map { b ->
            var i = cands.size * b / k
            // Buckets split the candidate list into k consecutive index ranges. With 20 candidates
            // and k=7, the ranges are [0,2), [2,5), [5,8) … [17,20). None is empty because there
            // are at least k candidates.
            val until = (b + 1) * cands.size / k
            var best = cands[i]
            while (i < until) {
                if (cands[i].second > best.second) best = cands[i]
                i++
            }
            // Each bucket contributes the centre of its highest-scoring candidate, so the result
            // is in time order.
            best.first
        }
    }

    /**
     * Cari scale/offset terbaik antara jendela akustik dan mask cue (10 bin/detik), dengan opsi
     * pecah jadi beberapa segmen offset kalau beberapa jendela konsisten menyimpang.
     */
    fun solveAcousticAlignment(cues: List<SubtitleCue>, wins: List<AcousticWindow>, mediaDur: Double = 0.0): AcousticSolveResult {
        // A "not attempted" result: all flags false, no pieces, zero numbers.
        if (cues.size < 20 || wins.size < 2) {
            return AcousticSolveResult(false, false, false, null, 0.0, 0.0, 0.0, 0.0, 0.0, 0)
        }
        var speech = extractSpeechCuesForAlign(cues)
        if (speech.size < 15) speech = cues
        // The mask spans the longer of media and cues, clamped to 10 s–8 h, plus 400 s of headroom
        // for positive offsets. Example: 5400 s of media gives 5800 s, which is 58000 bins.
        val span = max(mediaDur, speech.lastOrNull()?.end ?: 0.0).coerceIn(10.0, 28800.0) + 400.0
        val nBins = ceil(span * BIN_HZ).toInt()
        val mask = ByteArray(nBins)
        for (c in speech) {
            val a = max(0, floor(c.start * BIN_HZ).toInt())
            // Marks bins from floor(start) to ceil(end), inclusive. A cue from 12.34 to 14.01 s
            // marks bins 123..141.
            val b = min(nBins - 1, ceil(c.end * BIN_HZ).toInt())
            for (j in a..b) mask[j] = 1
        }
        // Windows needed with a clearly positive correlation: at least 55%, and never fewer than
        // 2. Seven windows need ceil(3.85)=4.
        val minPos = max(2, ceil(wins.size * 0.55).toInt())
        // The midpoint of window start times splits windows into early and late for the span
        // check. It relies on wins being ordered by start, as runTier1HlsSync supplies them.
        val mid = if (wins.size >= 2) (wins.first().start + wins.last().start) * 0.5 else 0.0

        // r is the mean correlation over all windows, usedWins counts windows with enough mask
        // contrast, posWins counts those with r ≥ 0.12, and spanOk means positives appear on both
        // sides of mid.
        data class DetailEval(val r: Double, val usedWins: Int, val posWins: Int, val spanOk: Boolean)
        data class ScaleSearch(
            val scale: Double, val off: Double, val r: Double,
            val posWins: Int, val usedWins: Int, val spanOk: Boolean, val margin: Double,
        )
        // rg is the window's correlation at the global offset, fO and fR are its own best offset
        // and correlation, and divergent marks a window that clearly prefers another offset.
        data class WinFit(val w: AcousticWindow, val rg: Double, val fO: Double, val fR: Double, val divergent: Boolean)
        // Mutable so neighbouring windows with similar offsets can be merged into one segment in
        // place.
        data class RawSeg(val mid: Double, var midEnd: Double, var off: Double)

        // korelasi rata-rata semua jendela untuk model (scale, off)
        fun evalModel(scale: Double, off: Double): DetailEval {
            var used = 0
            var pos = 0
            var early = false
            var late = false
            var sumR = 0.0
            for (w in wins) {
                val n = w.env.size
                var hit = 0
                var acc = 0.0
                for (j in 0 until n) {
                    // Maps the centre of envelope bin j to cue time through scale and offset, then
                    // to a mask bin. Example: start 600, j=0, scale 1, off 2 gives 602.05 s, which
                    // rounds to bin 6021.
                    val bin = (((w.start + (j + 0.5) / BIN_HZ) * scale + off) * BIN_HZ).roundToInt()
                    if (bin in 0 until nBins && mask[bin] == 1.toByte()) {
                        hit++
                        acc += w.env[j]
                    }
                }
                val h = hit.toDouble()
                // h−h²/n is the sum of squared deviations of the 0/1 mask over the n bins. Because
                // env is zero-mean with norm std, acc/(std·sqrt(varH)) is the Pearson correlation
                // between envelope and mask.
                val varH = h - h * h / n
                // Windows whose bins are almost all speech or almost all silence carry no timing
                // information and are skipped. Example: n=200 and hit=8 give varH=7.68, which
                // passes.
                if (varH >= 6.0 && hit >= 8) {
                    val r = acc / (w.std * sqrt(varH))
                    sumR += r
                    used++
                    if (r >= 0.12) {
                        pos++
                        if (w.start <= mid) early = true
                        if (w.start >= mid) late = true
                    }
                }
            }
            /**
             * If fewer than half the windows (minimum 2) are usable, r becomes −1. That marks the
             * model as invalid rather than as weakly correlated.
             */
            if (used < max(2, wins.size / 2)) return DetailEval(-1.0, used, 0, false)
            /**
             * With only two windows there may be none on one side of mid, so two positives suffice
             * instead.
             */
            val spanOk = if (wins.size <= 2) pos >= 2 else early && late
            /**
             * Divides by all windows, not just the used ones, so skipped windows count as zero
             * correlation.
             */
            return DetailEval(sumR / wins.size, used, pos, spanOk)
        }

        // sapu offset -90..90s untuk satu scale; margin = selisih puncak vs puncak lain ≥2.5s
        fun searchScale(scale: Double, step: Double): ScaleSearch {
            // curve keeps every (offset, r) pair so the margin against other peaks can be computed
            // after the sweep.
            val curve = mutableListOf<Pair<Double, Double>>()
            var best = DetailEval(-99.0, 0, 0, false)
            var second = -99.0
            var bestOff = 0.0
            var bestR = -99.0
            var o = -90.0
            // Sweeps −90..+90 s. At the 0.25 s step this makes 721 full evaluations; the tiny
            // epsilon keeps the end point despite floating-point accumulation.
            while (o <= 90.001) {
                val e = evalModel(scale, o)
                curve.add(Pair(o, e.r))
                // Scale 1.0 may win on r alone. Any other scale must also pass the span and
                // positive-window checks, so a speed change needs broad support.
                if ((scale == 1.0 || e.spanOk && e.posWins >= minPos) && e.r > bestR) {
                    bestR = e.r
                    bestOff = o
                    best = e
                }
                o += step
            }
            // The second peak is the best r at least 2.5 s from the winner, so the winner's own
            // shoulders are excluded.
            for ((co, cr) in curve) if (abs(co - bestOff) >= 2.5 && cr > second) second = cr
            // Margin is how far the peak stands above its competitor. Example: 0.30 vs 0.22 gives
            // 0.08. If no offset qualified, bestR stays −99 and the margin is very negative.
            return ScaleSearch(scale, bestOff, bestR, best.posWins, best.usedWins, best.spanOk, bestR - max(0.0, second))
        }

        // korelasi satu jendela untuk offset tertentu (scale 1.0)
        fun evalWinOff(w: AcousticWindow, o: Double): Double {
            // Single-window version at scale 1.0. It uses stricter contrast limits (10 and 12) and
            // returns −1 when they are not met.
            val n = w.env.size
            var acc = 0.0
            var hit = 0
            for (j in 0 until n) {
                val bin = ((w.start + (j + 0.5) / BIN_HZ + o) * BIN_HZ).roundToInt()
                if (bin in 0 until nBins && mask[bin] == 1.toByte()) {
                    hit++
                    acc += w.env[j]
                }
            }
            val h = hit.toDouble()
            val varH = h - h * h / n
            return if (varH >= 10.0 && hit >= 12) acc / (w.std * sqrt(varH)) else -1.0
        }

        // titik potong antar segmen: celah cue terlebar yang dekat tengah rentang [a, b]
        fun buildGapSplit(a: Double, b: Double): Double {
            // Candidate cut points are the middles of cue gaps of at least 1.5 s inside [a, b];
            // wider gaps near the centre score best.
            val center = (a + b) * 0.5
            var bestScore = -1.0
            var best = center
            for (j in 0 until speech.size - 1) {
                val end = speech[j].end
                val start = speech[j + 1].start
                val gap = start - end
                val gm = (end + start) * 0.5
                if (gap >= 1.5 && a <= gm && gm <= b) {
                    // Distance from the centre costs one point per max(60 s, half-range). Example
                    // for [1000,1600]: a 3 s gap at 1300 scores 3, and a 5 s gap at 1450 scores
                    // 5−0.5=4.5, so the latter wins.
                    val score = gap - abs(gm - center) / max(60.0, (b - a) * 0.5)
                    if (score > bestScore) {
                        best = gm
                        bestScore = score
                    }
                }
            }
            // With no qualifying gap the cut falls at the range centre.
            return best
        }

        // The baseline at unchanged speed uses a finer 0.25 s sweep; other scales use 0.5 s to
        // limit cost.
        val base = searchScale(1.0, 0.25)
        var pieces: List<SubtitlePiecewiseSegment>? = null
        var bestAlt: ScaleSearch? = null
        // SCALES includes 1.0 as well; it is skipped here because base already covers it.
        for (s in SCALES) {
            if (s != 1.0) {
                val c = searchScale(s, 0.5)
                if (c.spanOk && c.posWins >= minPos && (bestAlt == null || c.r > bestAlt.r)) bestAlt = c
            }
        }
        val alt: ScaleSearch? = bestAlt?.let { a ->
            var off = a.off
            // Refines the best alternative scale within ±0.6 s in 0.05 s steps. Any gain in r is
            // added to its margin, keeping the margin measured against the same competitor.
            var ev = evalModel(a.scale, a.off)
            var o = a.off - 0.6
            while (o <= a.off + 0.601) {
                val e = evalModel(a.scale, o)
                if (e.r > ev.r) {
                    off = (o * 100.0).roundToInt() / 100.0
                    ev = e
                }
                o += 0.05
            }
            a.copy(
                off = off, r = ev.r, posWins = ev.posWins, usedWins = ev.usedWins, spanOk = ev.spanOk,
                margin = max(0.0, a.margin + (ev.r - a.r)),
            )
        }
        // An alternative scale that is almost 1.0 needs less gain to be chosen. One implying an
        // offset beyond 55 s needs more.
        val altNear1 = alt != null && abs(alt.scale - 1.0) < 0.005
        val altFar = alt != null && abs(alt.off) > 55.0
        val needGain = if (altFar) 0.08 else if (altNear1) 0.03 else 0.055
        var chosen = base
        // A speed change must match the baseline's positive windows, reach r ≥ 0.215 and margin ≥
        // 0.045, and beat the baseline r by needGain. Far offsets also need 75% positive windows
        // (at least 3) and margin ≥ 0.06.
        if (alt != null && alt.posWins >= base.posWins && alt.r >= 0.215 && alt.margin >= 0.045 &&
            !(altFar && (alt.posWins < max(3, ceil(wins.size * 0.75).toInt()) || !(alt.margin >= 0.06))) &&
            alt.r >= base.r + needGain
        ) {
            chosen = alt
        }

        // Final ±0.8 s refinement of whichever model won, rounded to centiseconds.
        var off = chosen.off
        var ev = evalModel(chosen.scale, chosen.off)
        var o = chosen.off - 0.8
        while (o <= chosen.off + 0.801) {
            val e = evalModel(chosen.scale, o)
            if (e.r > ev.r) {
                ev = e
                off = (o * 100.0).roundToInt() / 100.0
            }
            o += 0.05
        }
        // Correlation with no correction at all, reported as r0 for comparison with the found
        // alignment.
        val zeroEv = evalModel(1.0, 0.0)
        val margin = (max(0.0, chosen.margin + (ev.r - chosen.r)) * 1000.0).roundToInt() / 1000.0
        var r = (ev.r * 1000.0).roundToInt() / 1000.0
        val farOff = abs(off) > 55.0
        // allPos needs every window positive with at least 4 windows. nearAll allows one miss
        // among at least 6 windows. Either relaxes the r threshold below the default 0.235.
        val allPos = ev.posWins >= wins.size && wins.size >= 4 && margin >= 0.055
        val nearAll = wins.size >= 6 && ev.posWins >= wins.size - 1 && margin >= 0.055 && ev.spanOk
        val minR = if (farOff) 0.265 else if (allPos) 0.19 else if (nearAll) 0.215 else 0.235
        val minMargin = if (!farOff) 0.04 else 0.055
        // Example: 7 windows, off 3.2 s, every window positive, margin 0.06 and spanOk give minR
        // 0.19, so r 0.20 is accepted.
        var accepted = wins.size >= 3 && r >= minR && margin >= minMargin && ev.posWins >= minPos && ev.spanOk
        var piecewise = false

        // multi-segmen: hanya untuk scale 1.0 dan bila ≥2 jendela jelas cocok di offset lain
        if (wins.size >= 4 && abs(chosen.scale - 1.0) < 0.0005) {
            // Each window gets its own offset search within ±9 s of the global one, in 0.2 s
            // steps, then a ±0.6 s refinement.
            val fits = wins.map { w ->
                val rg = evalWinOff(w, off)
                val curve = mutableListOf<Pair<Double, Double>>()
                var bestR = -99.0
                var coarse = off
                var o2 = off - 9.0
                while (o2 <= off + 9.001) {
                    val v = evalWinOff(w, o2)
                    curve.add(Pair(o2, v))
                    if (v > bestR) {
                        coarse = o2
                        bestR = v
                    }
                    o2 += 0.2
                }
                var second = -99.0
                // This measures the window's own peak separation, using the same 2.5 s exclusion
                // as the global margin.
                for ((co, cr) in curve) if (abs(co - coarse) >= 2.5 && cr > second) second = cr
                var fine = coarse
                var o3 = coarse - 0.6
                while (o3 <= coarse + 0.601) {
                    val v = evalWinOff(w, o3)
                    if (v > bestR) {
                        fine = (o3 * 100.0).roundToInt() / 100.0
                        bestR = v
                    }
                    o3 += 0.05
                }
                val sep = bestR - max(0.0, second)
                val shift = abs(fine - off)
                // A window counts as divergent only if its own peak is strong (≥0.34), well
                // separated (≥0.08), 0.8–8.5 s from the global offset, and at least 0.12 better
                // than at the global offset.
                val divergent = bestR >= 0.34 && sep >= 0.08 && shift in 0.8..8.5 && bestR - max(0.0, rg) >= 0.12
                WinFit(w, rg, fine, bestR, divergent)
            }
            val divCount = fits.count { it.divergent }
            if (divCount >= 2) {
                // Divergent windows keep their own offset and the rest take the global one. Exact
                // equality with off therefore identifies the non-divergent windows, whose shift is
                // always at least 0.8 s away.
                val offs = fits.map { if (it.divergent) it.fO else off }
                var sumR = 0.0
                for (j in fits.indices) sumR += if (offs[j] == off) fits[j].rg else fits[j].fR
                val pieceR = sumR / fits.size
                // The split model must reach r 0.32 and beat the single-offset r by 0.06;
                // otherwise the single offset stands.
                if (pieceR >= max(0.32, r + 0.06)) {
                    val firstMid = fits[0].w.start + fits[0].w.dur * 0.5
                    // Segments are anchored at window midpoints. midEnd grows as later windows are
                    // merged in.
                    val segs = mutableListOf(RawSeg(firstMid, firstMid, offs[0]))
                    for (j in 1 until fits.size) {
                        val m = fits[j].w.start + fits[j].w.dur * 0.5
                        val last = segs.last()
                        // Consecutive windows within 0.45 s are merged by averaging pairwise with
                        // the running value. For example, 2.10 and 2.40 become 2.25. Earlier
                        // windows therefore weigh less when more than two merge.
                        if (abs(offs[j] - last.off) < 0.45) {
                            last.off = ((last.off + offs[j]) * 0.5 * 100.0).roundToInt() / 100.0
                            last.midEnd = m
                        } else {
                            segs.add(RawSeg(m, m, offs[j]))
                        }
                    }
                    // Merging can collapse everything back into one offset; a piecewise result
                    // needs at least two distinct segments.
                    if (segs.size >= 2) {
                        pieces = segs.mapIndexed { j, s ->
                            val splitAt = if (j == segs.lastIndex) 1e9 else buildGapSplit(s.midEnd, segs[j + 1].mid)
                            // Each piece carries its bake transform (scale 1, −offset) together
                            // with the raw acoustic offset.
                            val (bakeScale, bakeOff) = acousticToBakeTransform(1.0, s.off)
                            SubtitlePiecewiseSegment(splitAt, bakeScale, bakeOff, s.off)
                        }
                        // A piecewise result replaces r with the split model's mean and is always
                        // accepted; off and margin still describe the single-offset fit.
                        r = (pieceR * 1000.0).roundToInt() / 1000.0
                        accepted = true
                        piecewise = true
                    }
                }
            }
        }
        val scale = (chosen.scale * 100000.0).roundToInt() / 100000.0
        val r0 = (zeroEv.r * 1000.0).roundToInt() / 1000.0
        var samples = 0
        // samples is the total number of 100 ms envelope bins that were correlated.
        for (w in wins) samples += w.env.size
        return AcousticSolveResult(true, accepted, piecewise, pieces, off, scale, r, r0, margin, samples)
    }

    /**
     * Cari offset tambahan dari ring sampel RMS live (player) terhadap cue; hanya offset, scale tetap 1.0.
     */
    fun solveLiveRingAlignment(rawCues: List<SubtitleCue>, ring: List<LiveAcousticSample>, appliedSyncOffset: Double = 0.0): AcousticSolveResult {
        // At least 160 ring samples are required before any work is done.
        if (rawCues.size < 20 || ring.size < 160) {
            return AcousticSolveResult(false, false, false, null, 0.0, 0.0, 0.0, 0.0, 0.0, 0)
        }
        // pecah ring jadi run kontinu (jeda ≤0.45s, waktu tidak mundur), minimal 40 sampel
        val runs = mutableListOf<List<LiveAcousticSample>>()
        var cur = mutableListOf(ring[0])
        for (i in 1 until ring.size) {
            val prev = ring[i - 1]
            val s = ring[i]
            // A run continues while time does not go backwards and consecutive samples are at most
            // 0.45 s apart. Seeks and pauses therefore start a new run.
            if (s.tSec >= prev.tSec && s.tSec - prev.tSec <= 0.45) {
                cur.add(s)
            } else {
                // Runs shorter than 40 samples are dropped so each one has enough bins for a
                // correlation.
                if (cur.size >= 40) runs.add(cur)
                cur = mutableListOf(s)
            }
        }
        if (cur.size >= 40) runs.add(cur)

        // Each run is normalized on its own, so loudness differences between runs do not affect
        // the correlation.
        class LiveWin(val run: List<LiveAcousticSample>, val env: FloatArray, val std: Float)

        val lws = mutableListOf<LiveWin>()
        var samples = 0
        for (run in runs) {
            val rms = FloatArray(run.size) { run[it].rms }
            val (env, std) = normalizeRmsToSpeechEnv(rms)
            // Flat runs (norm at most 1e-4) cannot correlate and are dropped before counting
            // samples.
            if (std > 1e-4f) {
                lws.add(LiveWin(run, env, std))
                samples += run.size
            }
        }
        if (samples < 150 || lws.isEmpty()) {
            return AcousticSolveResult(false, false, false, null, 0.0, 0.0, 0.0, 0.0, 0.0, 0)
        }
        var speech = extractSpeechCuesForAlign(rawCues)
        if (speech.size < 15) speech = rawCues
        val lastEnd = speech.lastOrNull()?.end ?: 0.0
        // The mask must reach the ring's last time plus the magnitude of the offset already
        // applied, plus 200 s headroom.
        val span = max(lastEnd, (ring.lastOrNull()?.tSec ?: 0.0) + abs(appliedSyncOffset)).coerceIn(10.0, 28800.0) + 200.0
        val nBins = ceil(span * BIN_HZ).toInt()
        val mask = ByteArray(nBins)
        for (c in speech) {
            val a = max(0, floor(c.start * BIN_HZ).toInt())
            val b = min(nBins - 1, ceil(c.end * BIN_HZ).toInt())
            for (j in a..b) mask[j] = 1
        }

        // korelasi berbobot panjang run untuk offset tambahan o
        fun evalOff(o: Double): Double {
            var used = 0
            var hits = 0
            var acc = 0.0
            for (lw in lws) {
                val n = lw.run.size
                var hit = 0
                var s = 0.0
                for (j in 0 until n) {
                    // Ring times are shifted by the offset already in effect plus the candidate
                    // extra offset o. The result is the extra correction on top of
                    // appliedSyncOffset.
                    val bin = ((lw.run[j].tSec + appliedSyncOffset + o) * BIN_HZ).roundToInt()
                    if (bin in 0 until nBins && mask[bin] == 1.toByte()) {
                        hit++
                        s += lw.env[j]
                    }
                }
                val h = hit.toDouble()
                val nd = n.toDouble()
                val varH = h - h * h / nd
                if (varH >= 14.0 && hit >= 16) {
                    // Each run's correlation is weighted by its length. Runs of 100 and 120
                    // samples with r 0.4 and 0.3 give (40+36)/220≈0.345.
                    acc += s / (lw.std * sqrt(varH)) * nd
                    used += n
                    hits += hit
                }
            }
            // It needs at least 180 samples in contributing runs and 24 speech hits; otherwise it
            // returns −1, which is below any real correlation.
            return if (used >= 180 && hits >= 24) acc / used else -1.0
        }

        val curve = mutableListOf<Pair<Double, Double>>()
        var second = -99.0
        var bestOff = 0.0
        var bestR = -99.0
        // The live sweep covers ±45 s, narrower than the HLS search.
        var o = -45.0
        while (o <= 45.001) {
            val v = evalOff(o)
            curve.add(Pair(o, v))
            if (v > bestR) {
                bestOff = o
                bestR = v
            }
            o += 0.25
        }
        for ((co, cr) in curve) if (abs(co - bestOff) >= 2.5 && cr > second) second = cr
        var off = bestOff
        var o2 = bestOff - 0.8
        while (o2 <= bestOff + 0.801) {
            val v = evalOff(o2)
            if (v > bestR) {
                off = (o2 * 100.0).roundToInt() / 100.0
                bestR = v
            }
            o2 += 0.05
        }
        // r0 is the fit at the current sync, with no extra offset.
        val r0 = evalOff(0.0)
        val margin = (max(0.0, bestR - max(0.0, second)) * 1000.0).roundToInt() / 1000.0
        val r = (bestR * 1000.0).roundToInt() / 1000.0
        // A valid r0 means the new offset must also beat the current sync by 0.07. If r0 is
        // invalid, stricter absolute r, margin and sample limits apply instead.
        val accepted = if (r0 > -0.5) {
            r >= 0.3 && margin >= 0.07 && r - max(0.0, r0) >= 0.07 && samples >= 210
        } else {
            r >= 0.36 && margin >= 0.09 && samples >= 260
        }
        // Scale is always 1.0 and the result is never piecewise.
        return AcousticSolveResult(true, accepted, false, null, off, 1.0, r, (r0 * 1000.0).roundToInt() / 1000.0, margin, samples)
    }

    /**
     * Tahap 1: ambil playlist HLS, decode beberapa jendela audio di sekitar dialog, lalu cocokkan dengan cue.
     */
    suspend fun runTier1HlsSync(
        masterUrl: String,
        headers: Map<String, String>,
        cues: List<SubtitleCue>,
        cacheKey: String = masterUrl,
        forceFresh: Boolean = false,
        anchorTimeSec: Double = -1.0,
    ): AcousticSolveResult = withContext(Dispatchers.IO) {
        // Returned on any HTTP or playlist failure.
        val failed = AcousticSolveResult(false, false, false, null, 0.0, 0.0, 0.0, 0.0, 0.0, 0)
        if (forceFresh) acousticWindowCache.remove(cacheKey)
        // A cached entry skips all network work. In that case anchorTimeSec has no effect, and the
        // cues may differ from those that built the cache.
        acousticWindowCache[cacheKey]?.let { (dur, wins) -> return@withContext solveAcousticAlignment(cues, wins, dur) }
        // Playlist bodies are capped at 1 MiB with a 5.5 s timeout.
        val masterResp = http.smartRequest(url = masterUrl, headers = headers, timeoutMs = 5500L, maxBytes = 1 shl 20)
        if (masterResp.status !in 200..299) return@withContext failed
        var playlist = parseHlsPlaylist(masterResp.body.decodeToString(), masterUrl)
        if (playlist.isMaster) {
            // rendition audio terpisah kalau ada, selain itu varian terendah
            val mediaUrl = (playlist.audioTracks.firstOrNull { it.isDef } ?: playlist.audioTracks.firstOrNull())?.url
                ?: playlist.variants.first().url
            val mediaResp = http.smartRequest(url = mediaUrl, headers = headers, timeoutMs = 5500L, maxBytes = 1 shl 20)
            if (mediaResp.status !in 200..299) return@withContext failed
            // The media playlist is parsed against its own URL so relative segment paths resolve
            // correctly.
            playlist = parseHlsPlaylist(mediaResp.body.decodeToString(), mediaUrl)
        }
        // Non-AES-128 encryption or an empty segment list gives up before any download.
        if (playlist.unsupportedKey || playlist.segments.isEmpty()) return@withContext failed
        val mediaDur = playlist.totalDur
        // The anchor window is decoded first, but sorting afterwards puts it in time order with
        // the others.
        val centers = pickDialogueCenters(cues, mediaDur).let { if (anchorTimeSec >= 0.0) listOf(anchorTimeSec) + it else it }
        // Windows that fail to decode are dropped, and sorting by start is what
        // solveAcousticAlignment's early/late split expects.
        val wins = centers.mapNotNull { decodeHlsSegmentWindow(playlist, it, headers) }.sortedBy { it.start }
        // Only results usable by the solver (two or more windows) are cached. The key holds the
        // media duration so cached solves use the same mask span.
        if (wins.size >= 2) acousticWindowCache[cacheKey] = Pair(mediaDur, wins)
        solveAcousticAlignment(cues, wins, mediaDur)
    }

    /**
     * Decodes the first audio track of a local file with the platform decoder. Each frame is
     * averaged to mono and band-pass filtered, and mean-square energy is collected into 100 ms RMS
     * bins. It returns the bins and the decoded duration, or null when decoding fails, under ~3 s
     * of bins are produced, or no audio track exists.
     */
    private fun decodeAudioToSpeechRms(audioPath: String): Pair<FloatArray, Double>? {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(audioPath)
            // Only the first track whose MIME type starts with "audio/" is decoded.
            var aIdx = -1; var aFmt: MediaFormat? = null
            for (i in 0 until extractor.trackCount) {
                val f = extractor.getTrackFormat(i)
                if ((f.getString(MediaFormat.KEY_MIME) ?: "").startsWith("audio/")) { aIdx = i; aFmt = f; break }
            }
            val fmt = aFmt ?: return null
            extractor.selectTrack(aIdx)
            val mime = fmt.getString(MediaFormat.KEY_MIME) ?: return null
            // Rate and channel defaults apply only when the container format omits them; the
            // decoder's output format may replace both later.
            var sampleRate = if (fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)) fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) else 48000
            var channels = if (fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 2
            // bandpass 380 Hz–2.8 kHz: fokus ke rentang suara ucapan, redam musik/SFX
            val hp = EnigmaAudioProcessor.Biquad()
            val lp = EnigmaAudioProcessor.Biquad()
            // Holds the PCM sample count per envelope bin; cfg sets it before any decoding starts.
            var winSamples = 1

            fun cfg(sr: Int) {
                // Rates below 8 kHz are raised to 8 kHz for filter design and binning.
                hp.setHighPass(sr.coerceAtLeast(8000).toDouble(), 380.0, 0.7071)
                // Low-pass at 2.8 kHz with Q 0.7071, chained after the high-pass in the sample
                // loop.
                lp.setLowPass(sr.coerceAtLeast(8000).toDouble(), 2800.0, 0.7071)
                // satu nilai envelope per 100 ms
                winSamples = (sr.coerceAtLeast(8000).toDouble() / BIN_HZ).roundToInt().coerceAtLeast(1)
            }
            // dikonfigurasi ulang saat decoder melaporkan sample-rate lain
            cfg(sampleRate)

            val bufInfo = MediaCodec.BufferInfo()
            var sum = 0.0; var cnt = 0
            var env = FloatArray(512) // diperbesar dua kali lipat bila penuh
            var envN = 0
            var pcmTotal = 0L
            // batas waktu decode; lewat dari ini pakai hasil yang sudah ada
            val deadline = System.currentTimeMillis() + 6500L
            // Created after the extractor succeeds, so the finally block must handle a null codec.
            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(fmt, null, null, 0)
            codec.start()
            var sawExtractEOS = false
            var sawOutputEOS = false
            // Input feeding and output draining alternate in one loop so the decoder never blocks
            // on full buffers. The 6.5 s deadline ends both.
            while (!sawOutputEOS && System.currentTimeMillis() < deadline) {
                if (!sawExtractEOS) {
                    // Waits up to 10 ms (the argument is in microseconds) for a free input buffer.
                    val inIdx = codec.dequeueInputBuffer(10_000)
                    if (inIdx >= 0) {
                        val inBuf = codec.getInputBuffer(inIdx)
                        if (inBuf != null) {
                            val size = extractor.readSampleData(inBuf, 0)
                            if (size < 0) {
                                // An empty buffer flagged end-of-stream tells the decoder no more
                                // input is coming; output continues until it echoes the flag.
                                codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                sawExtractEOS = true
                            } else {
                                codec.queueInputBuffer(inIdx, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                }
                var drain = true
                while (drain && !sawOutputEOS && System.currentTimeMillis() < deadline) {
                    // Waits up to 5 ms for output; any other status, such as try-again, ends this
                    // draining pass.
                    val outIdx = codec.dequeueOutputBuffer(bufInfo, 5_000)
                    when {
                        outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            val newFmt = codec.outputFormat
                            val nsr = if (newFmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)) newFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) else sampleRate
                            // A new rate changes the bin length, so the partly filled bin is
                            // discarded to avoid mixing two rates.
                            if (nsr != sampleRate) { cfg(nsr); sampleRate = nsr; sum = 0.0; cnt = 0 }
                            if (newFmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = newFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                        }
                        outIdx >= 0 -> {
                            val outBuf = codec.getOutputBuffer(outIdx)
                            if (outBuf != null && bufInfo.size > 0) {
                                outBuf.position(bufInfo.offset)
                                outBuf.limit(bufInfo.offset + bufInfo.size)
                                // Output is read as interleaved 16-bit little-endian samples.
                                val sb = outBuf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                                val ch = channels.coerceAtLeast(1)
                                val frames = sb.remaining() / ch
                                for (i in 0 until frames) {
                                    var mono = 0f
                                    // Channels are summed as values in [−1, 1) and then averaged
                                    // to one mono sample.
                                    repeat(ch) { mono += sb.get() / 32768f }
                                    mono /= ch
                                    val y = lp.process(hp.process(mono.toDouble()))
                                    sum += y * y
                                    pcmTotal++
                                    cnt++
                                    if (cnt >= winSamples) {
                                        if (envN >= env.size) env = env.copyOf(env.size * 2)
                                        // RMS over exactly winSamples filtered samples. At 44.1
                                        // kHz that is 4410 samples per bin.
                                        env[envN++] = sqrt(sum / winSamples).toFloat()
                                        sum = 0.0; cnt = 0
                                    }
                                }
                            }
                            // Every dequeued output buffer is released, including empty ones, or
                            // the decoder would stall.
                            codec.releaseOutputBuffer(outIdx, false)
                            if ((bufInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) sawOutputEOS = true
                        }
                        else -> drain = false
                    }
                }
            }
            // 30 bins at 10 per second is about 3 s of audio.
            if (envN < 30) return null // kurang dari ~3s envelope
            // Duration counts every decoded sample, including a last partial bin that gets no
            // envelope value.
            val dur = if (sampleRate > 0) pcmTotal.toDouble() / sampleRate else 0.0
            return Pair(env.copyOf(envN), dur)
        } catch (e: Throwable) {
            // pemanggil memperlakukan null sebagai "file tidak bisa dipakai"
            return null
        } finally {
            // Each release runs on its own so one failure cannot skip the others.
            runCatching { codec?.stop() }
            runCatching { codec?.release() }
            runCatching { extractor.release() }
        }
    }

    data class HlsAudioTrack(val lang: String, val name: String, val isDef: Boolean, val url: String)
    data class HlsVariant(val height: Int, val bw: Int, val url: String)
    /**
     * method is upper-cased; ivHex keeps the IV attribute text, with or without a 0x prefix, or is
     * empty.
     */
    data class HlsKeyInfo(val method: String, val uri: String, val ivHex: String)

    /**
     * start is the sum of all earlier EXTINF durations. seq is the segment's media sequence
     * number, discId counts discontinuity tags seen before it, and byteRange is a ready-made Range
     * header value.
     */
    data class HlsSegment(
        val url: String, val start: Double, val duration: Double,
        val mapUri: String?, val keyInfo: HlsKeyInfo?,
        val seq: Int, val discId: Int, val byteRange: String? = null,
    )

    /**
     * isMaster holds exactly when at least one variant was found; segments and totalDur are filled
     * only for media playlists.
     */
    data class ParsedHls(
        val isMaster: Boolean,
        val variants: List<HlsVariant> = emptyList(),
        val audioTracks: List<HlsAudioTrack> = emptyList(),
        val segments: List<HlsSegment> = emptyList(),
        val totalDur: Double = 0.0,
        val unsupportedKey: Boolean = false,
    )

    /**
     * Reads master and media playlists in one pass over trimmed, non-blank lines. All URIs are
     * resolved against baseUrl, falling back to the raw text if resolution fails.
     */
    internal fun parseHlsPlaylist(text: String, baseUrl: String): ParsedHls {
        val base = runCatching { URI(baseUrl) }.getOrNull()
        fun resolve(u: String): String = runCatching { base?.resolve(u)?.toString() ?: u }.getOrDefault(u)
        /**
         * Blank lines are removed, so the "next line" after a stream tag is the next non-blank
         * one.
         */
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val audioTracks = mutableListOf<HlsAudioTrack>()
        val variants = mutableListOf<HlsVariant>()
        var i = 0
        while (i < lines.size) {
            val ln = lines[i]
            when {
                ln.startsWith("#EXT-X-MEDIA:") && ln.contains("TYPE=AUDIO", ignoreCase = true) -> {
                    val lang = Regex("LANGUAGE=\"([^\"]+)\"").find(ln)?.groupValues?.get(1).orEmpty()
                    val name = Regex("NAME=\"([^\"]+)\"").find(ln)?.groupValues?.get(1).orEmpty()
                    val def = ln.contains("DEFAULT=YES", ignoreCase = true)
                    val uri = Regex("URI=\"([^\"]+)\"").find(ln)?.groupValues?.get(1).orEmpty()
                    if (uri.isNotEmpty()) audioTracks.add(HlsAudioTrack(lang, name, def, resolve(uri)))
                }
                ln.startsWith("#EXT-X-STREAM-INF:") -> {
                    val h = Regex("RESOLUTION=\\d+x(\\d+)", RegexOption.IGNORE_CASE).find(ln)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                    val bw = Regex("BANDWIDTH=(\\d+)", RegexOption.IGNORE_CASE).find(ln)?.groupValues?.get(1)?.toIntOrNull() ?: 0
                    val nxt = lines.getOrNull(i + 1)
                    // A variant is recorded only when the following line is a URI rather than
                    // another tag.
                    if (!nxt.isNullOrEmpty() && !nxt.startsWith("#")) variants.add(HlsVariant(h, bw, resolve(nxt)))
                }
            }
            i++
        }
        if (variants.isNotEmpty()) {
            // master playlist: varian diurutkan naik (resolusi, lalu bandwidth)
            return ParsedHls(true, variants = variants.sortedWith(compareBy({ it.height }, { it.bw })), audioTracks = audioTracks)
        }
        // media playlist
        val segs = mutableListOf<HlsSegment>()
        /**
         * t accumulates segment start times; seq holds the media sequence number of the first
         * segment.
         */
        var t = 0.0; var seq = 0; var discId = 0
        var pendingDur = 0.0
        var keyInfo: HlsKeyInfo? = null
        var unsupportedKey = false
        var mapUri: String? = null
        var byteRange: String? = null; var brEnd = -1L
        for (raw in lines) {
            if (raw.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                seq = raw.substringAfter(':').trim().toIntOrNull() ?: 0
            } else if (raw.startsWith("#EXT-X-DISCONTINUITY")) {
                discId++
            } else if (raw.startsWith("#EXT-X-MAP:")) {
                // The init segment applies to every later segment until another map tag appears.
                Regex("URI=\"([^\"]+)\"").find(raw)?.groupValues?.get(1)?.let { mapUri = resolve(it) }
            } else if (raw.startsWith("#EXT-X-KEY:")) {
                val method = Regex("METHOD=([^,\\s]+)", RegexOption.IGNORE_CASE).find(raw)?.groupValues?.get(1)?.uppercase() ?: "NONE"
                // METHOD=NONE clears the key for the segments that follow.
                if (method == "NONE") { keyInfo = null; continue }
                // Other methods are still stored, but the flag makes runTier1HlsSync give up on
                // the playlist.
                if (method != "AES-128") unsupportedKey = true
                val uri = Regex("URI=\"([^\"]+)\"").find(raw)?.groupValues?.get(1)?.let { resolve(it) }.orEmpty()
                val iv = Regex("IV=(0x[0-9a-fA-F]+|[0-9a-fA-F]+)", RegexOption.IGNORE_CASE).find(raw)?.groupValues?.get(1).orEmpty()
                keyInfo = HlsKeyInfo(method, uri, iv)
            } else if (raw.startsWith("#EXT-X-BYTERANGE:")) {
                // "length@offset"; tanpa offset = lanjut dari akhir range sebelumnya
                val spec = raw.substringAfter(':').trim()
                val len = spec.substringBefore('@').toLongOrNull() ?: 0L
                if (len > 0) {
                    // An explicit offset after '@' is used; without one, the range continues right
                    // after the previous range. Example: "1000@500" gives bytes=500-1499, then
                    // "800" gives bytes=1500-2299.
                    val off = if (spec.contains('@')) (spec.substringAfter('@').toLongOrNull() ?: (brEnd + 1)) else brEnd + 1
                    byteRange = "bytes=${off}-${off + len - 1}"; brEnd = off + len - 1
                }
            } else if (raw.startsWith("#EXTINF:")) {
                // Duration is the number before the comma; an unparsable value gives 0.
                pendingDur = raw.substringAfter(':').substringBefore(',').toDoubleOrNull() ?: 0.0
            } else if (!raw.startsWith("#")) {
                // The segment takes the pending duration, key, init segment and byte range. Its
                // sequence number is the media sequence plus its index.
                segs.add(HlsSegment(resolve(raw), t, pendingDur, mapUri, keyInfo, seq + segs.size, discId, byteRange))
                // Duration and byte range apply to one segment only and are reset after it.
                t += pendingDur; pendingDur = 0.0; byteRange = null
            }
        }
        return ParsedHls(isMaster = false, segments = segs, totalDur = t, unsupportedKey = unsupportedKey)
    }

    /**
     * Unduh sampai 4 segmen (maks ~26s) mulai dari posisi cSec, tulis ke file sementara,
     * decode jadi envelope ucapan. Null kalau data tidak cukup.
     */
    internal suspend fun decodeHlsSegmentWindow(
        mediaPl: ParsedHls,
        cSec: Double,
        scrapeHeaders: Map<String, String>,
    ): AcousticWindow? {
        // The anchor is the first segment that ends at or after cSec. A centre past the end
        // returns null.
        val anchorIdx = mediaPl.segments.indexOfFirst { it.start + it.duration >= cSec }
        if (anchorIdx < 0) return null
        val discId = mediaPl.segments[anchorIdx].discId
        val mapUri = mediaPl.segments[anchorIdx].mapUri
        val win = mutableListOf<HlsSegment>()
        var winDur = 0.0
        var wi = anchorIdx
        // Stops at 4 segments, at the list end, or once at least 26 s is gathered. The last
        // segment can push the total beyond 26 s.
        while (wi < mediaPl.segments.size && winDur < 26.0 && win.size < 4) {
            val s = mediaPl.segments[wi]
            if (s.discId != discId || s.mapUri != mapUri) break  // jangan lintasi discontinuity / init segment lain
            win.add(s); winDur += s.duration; wi++
        }
        // Empty only in a degenerate case, since the anchor always shares its own discontinuity
        // and map.
        if (win.isEmpty()) return null
        // fMP4 (ada EXT-X-MAP) ditulis utuh, TS di-demux jadi ADTS
        val tmp = File.createTempFile("acoustic_", if (mapUri != null) ".mp4" else ".aac", cacheDir)
        try {
            var bytes = 0L
            BufferedOutputStream(FileOutputStream(tmp), 32768).use { out ->
                mapUri?.let { mu ->
                    val ir = http.smartRequest(url = mu, headers = scrapeHeaders, timeoutMs = 5500L, maxBytes = 1 shl 20)
                    // The init segment goes first so the file is a complete fragmented MP4.
                    out.write(ir.body); bytes += ir.body.size
                }
                // Keys are cached per call and looked up by key URI, so segments sharing a key
                // fetch it once.
                val keyCache = HashMap<String, ByteArray>()
                for (seg in win) {
                    val sh = seg.byteRange?.let { scrapeHeaders + ("Range" to it) } ?: scrapeHeaders
                    // Each segment is capped at 6 MiB with a 6.8 s timeout.
                    val r = http.smartRequest(url = seg.url, headers = sh, timeoutMs = 6800L, maxBytes = 6 shl 20)
                    // Download stops at the first bad or tiny response; segments already written
                    // are still decoded.
                    if (r.status !in 200..299 || r.body.size < 64) break
                    var data = r.body
                    val ki = seg.keyInfo
                    if (ki != null && ki.method == "AES-128" && ki.uri.isNotEmpty()) {
                        var key = keyCache[ki.uri]
                        if (key == null) {
                            val kr = http.smartRequest(url = ki.uri, headers = scrapeHeaders, timeoutMs = 5500L, maxBytes = 1024)
                            key = kr.body
                            // Only 16-byte keys are cached; any other length stops the download at
                            // this segment.
                            if (key.size == 16) keyCache[ki.uri] = key
                        }
                        if (key.size != 16) break
                        // The IV comes from the key tag, or is derived from the segment's sequence
                        // number.
                        // A wrong key or IV fails the padding check and stops the download here.
                        data = runCatching { decryptAes128(data, key, ki.ivHex, seg.seq) }.getOrNull() ?: break
                    }
                    // With an init segment the media is written as-is. Otherwise each segment is
                    // demuxed to raw audio frames, and a segment with no recognizable audio stops
                    // the loop.
                    if (mapUri != null) { out.write(data); bytes += data.size }
                    else { val aac = extractAudioFromSegment(data) ?: break; out.write(aac); bytes += aac.size }
                }
            }
            // Less than 128 bytes written cannot be decoded meaningfully.
            if (bytes < 128) return null
            val (env, dur) = decodeAudioToSpeechRms(tmp.absolutePath) ?: return null
            // The window must cover at least 30 bins and 3 s of decoded audio.
            if (env.size < 30 || dur < 3.0) return null
            val (envR, std) = normalizeRmsToSpeechEnv(env)
            if (std <= 1e-4f) return null  // envelope datar, tidak bisa dikorelasikan
            // Window start comes from the playlist timeline; duration comes from the decoded
            // audio, not from EXTINF.
            return AcousticWindow(win.first().start, dur, envR, std)
        } finally {
            // Deletion runs even on early returns and exceptions so temporary files do not
            // accumulate in cacheDir.
            runCatching { tmp.delete() }
        }
    }

    /**
     * Decrypts one whole segment with AES-128 in CBC mode.
     */
    private fun decryptAes128(data: ByteArray, key: ByteArray, ivHex: String, seq: Int): ByteArray {
        val iv = ByteArray(16)
        if (ivHex.isNotBlank()) {
            // Hex is left-padded to 32 digits, or cut to its last 32, so short IV strings still
            // produce 16 bytes.
            val hex = ivHex.removePrefix("0x").removePrefix("0X").padStart(32, '0').takeLast(32)
            for (j in 0 until 16) iv[j] = hex.substring(j * 2, j * 2 + 2).toInt(16).toByte()
        } else {
            // tanpa IV eksplisit: IV = nomor urut segmen (big-endian di 8 byte terakhir)
            var s = seq
            // Example: seq 5 gives iv[15]=5 with every other byte 0. An Int fills only iv[12..15];
            // shifting leaves iv[8..11] as zero.
            for (j in 15 downTo 8) { iv[j] = (s and 0xFF).toByte(); s = s ushr 8 }
        }
        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        // doFinal removes the block padding. A wrong key or IV usually surfaces as an exception
        // thrown from here.
        return c.doFinal(data)
    }

    private fun extractAudioFromSegment(u8: ByteArray): ByteArray? {
        // 32 bytes is the least input this method will inspect.
        if (u8.size < 32) return null
        // Reads a byte as 0..255 instead of a signed value.
        fun u(x: Int) = u8[x].toInt() and 0xFF
        // ── 1) buang prefix ID3v2, lalu cek apakah isinya sudah ADTS mentah
        var start = 0
        if (u8.size > 10 && u(0) == 0x49 && u(1) == 0x44 && u(2) == 0x33) {
            // The tag size is four 7-bit groups, giving 28 bits. Example: bytes 00 00 02 01 give
            // 257, so audio starts at offset 267.
            val sz = ((u(6) and 0x7F) shl 21) or ((u(7) and 0x7F) shl 14) or ((u(8) and 0x7F) shl 7) or (u(9) and 0x7F)
            // A tag claiming to reach past the end of the data is not skipped.
            if (10 + sz < u8.size) start = 10 + sz
        }
        val view = if (start > 0) u8.copyOfRange(start, u8.size) else u8
        // dua frame ADTS berurutan = ADTS mentah
        if (view.size > 16 && view[0].toInt() and 0xFF == 0xFF && (view[1].toInt() and 0xF6) == 0xF0) {
            val frameLen = ((view[3].toInt() and 0x03) shl 11) or ((view[4].toInt() and 0xFF) shl 3) or ((view[5].toInt() and 0xE0) shr 5)
            // Raw ADTS is accepted only if a second header sits exactly frameLen bytes after the
            // first, which guards against a chance 0xFF match.
            if (frameLen > 7 && frameLen + 1 < view.size && (view[frameLen].toInt() and 0xFF) == 0xFF && ((view[frameLen + 1].toInt() and 0xF6) == 0xF0)) return view
        }
        // ── 2) demux MPEG-TS → payload PES dari PID audio
        val tsOff = (0 until minOf(4096, u8.size - 376)).firstOrNull { i -> u(i) == 0x47 && u(i + 188) == 0x47 && u(i + 376) == 0x47 } ?: return null
        val pidAudio = HashMap<Int, Pair<Boolean, ByteArrayOutputStream>>() // payload PES per PID
        val pesIsAudio = HashMap<Int, Boolean>()  // PID → PES terakhir ber-stream-id audio (0xC0..0xDF)
        val pmtPids = HashSet<Int>()  // PID PMT dari PAT
        val audioPids = HashSet<Int>()  // PID stream audio dari PMT
        var off = tsOff
        while (off + 188 <= u8.size) {
            if (u(off) != 0x47) { // resync ke sync byte berikutnya
                // Looks ahead up to 512 bytes for a spot where two consecutive packet starts line
                // up; otherwise parsing stops.
                val re = (off until minOf(off + 512, u8.size - 188)).firstOrNull { u(it) == 0x47 && u(it + 188) == 0x47 } ?: break
                off = re; continue
            }
            val b1 = u(off + 1); val pusi = (b1 and 0x40) != 0; val pid = ((b1 and 0x1F) shl 8) or u(off + 2)
            val afc = (u(off + 3) shr 4) and 0x03
            off += 188
            // Adaptation-field-only packets and reserved values carry no payload.
            if (afc == 0 || afc == 2) continue
            var p = off - 188 + 4
            // Skips the adaptation field using its length byte.
            if (afc == 3) p += 1 + u(p)
            if (p >= off) continue
            if (pid == 0 && pusi) { // PAT
                // Skips the pointer field; table id 0 marks the program association section.
                val t = p + 1 + u(p)
                if (t + 12 < off && u(t) == 0) {
                    val secLen = ((u(t + 1) and 0x0F) shl 8) or u(t + 2)
                    var q = t + 8
                    // The section end excludes the 4-byte CRC and is clamped to the current
                    // packet.
                    val pend = minOf(off, t + 3 + secLen - 4)
                    while (q + 4 <= pend) {
                        val prog = (u(q) shl 8) or u(q + 1)
                        // Program number 0 is skipped; every other entry names a PMT PID.
                        if (prog != 0) pmtPids.add(((u(q + 2) and 0x1F) shl 8) or u(q + 3))
                        q += 4
                    }
                }
                continue
            }
            if (pid in pmtPids && pusi) { // PMT
                val t = p + 1 + u(p)
                if (t + 12 < off && u(t) == 2) {
                    val secLen = ((u(t + 1) and 0x0F) shl 8) or u(t + 2)
                    // The stream loop starts after the program-info descriptors.
                    val progInfoLen = ((u(t + 10) and 0x0F) shl 8) or u(t + 11)
                    var q = t + 12 + progInfoLen
                    val pend = minOf(off, t + 3 + secLen - 4)
                    while (q + 5 <= pend) {
                        val st = u(q); val es = ((u(q + 1) and 0x1F) shl 8) or u(q + 2); val esLen = ((u(q + 3) and 0x0F) shl 8) or u(q + 4)
                        // AAC-ADTS / MPEG-1 audio / MPEG-2 audio / AAC-LATM
                        if (st == 0x0F || st == 0x03 || st == 0x04 || st == 0x11) audioPids.add(es)
                        // Each entry is 5 bytes plus its descriptor length.
                        q += 5 + esLen
                    }
                }
                continue
            }
            if (pusi && p + 9 <= off && u(p) == 0 && u(p + 1) == 0 && u(p + 2) == 1) {
                val sid = u(p + 3)
                // Records whether the PES just started on this PID carries an audio stream id;
                // continuation packets inherit the flag.
                pesIsAudio[pid] = sid in 0xC0..0xDF
                // Payload begins after the fixed 9-byte PES header plus its optional header-data
                // length.
                p = minOf(off, p + 9 + u(p + 8))
            }
            // Payloads of audio PES packets are appended per PID, so frames split across packets
            // join back together.
            if (pesIsAudio[pid] == true && p < off) pidAudio.getOrPut(pid) { Pair(true, ByteArrayOutputStream()) }.second.write(u8, p, off - p)
        }
        // utamakan PID audio dari PMT yang berisi data, selain itu PID dengan payload terbesar
        val primaryPid = audioPids.firstOrNull { (pidAudio[it]?.second?.size() ?: 0) > 0 } ?: pidAudio.maxByOrNull { it.value.second.size() }?.key ?: return null
        val audioData = pidAudio[primaryPid]?.second?.toByteArray() ?: return null
        if (audioData.size < 16) return null
        // cari header frame pertama (ADTS berurutan, atau header MPEG audio)
        var foff = -1
        // The first frame header is searched for within the first 4096 bytes, so leading
        // partial-frame bytes can be trimmed.
        for (j in 0 until minOf(audioData.size - 7, 4096)) {
            if (audioData[j].toInt() and 0xFF == 0xFF && (audioData[j + 1].toInt() and 0xF6) == 0xF0) {
                val fl = ((audioData[j + 3].toInt() and 0x03) shl 11) or ((audioData[j + 4].toInt() and 0xFF) shl 3) or ((audioData[j + 5].toInt() and 0xE0) shr 5)
                // An ADTS header needs a second header exactly one frame later. Other MPEG audio
                // sync patterns are accepted on their own.
                if (fl > 7 && fl + 1 + j < audioData.size && (audioData[j + fl].toInt() and 0xFF) == 0xFF && ((audioData[j + fl + 1].toInt() and 0xF6) == 0xF0)) { foff = j; break }
            } else if (audioData[j].toInt() and 0xFF == 0xFF && (audioData[j + 1].toInt() and 0xE0) == 0xE0 && (audioData[j + 1].toInt() and 0x06) != 0) { foff = j; break }
        }
        if (foff < 0) return null
        // Data is trimmed to start at the first frame so the decoder starts on a clean frame
        // boundary.
        return if (foff > 0) audioData.copyOfRange(foff, audioData.size) else audioData
    }

    companion object {
        /**
         * Envelope bins and mask bins per second, so each bin is 100 ms.
         */
        const val BIN_HZ = 10

        // kandidat rasio kecepatan (konversi frame-rate 23.976/24/25 fps dan kebalikannya)
        val SCALES = doubleArrayOf(1.0, 0.95904, 1.0427093760427095, 0.96, 1.0416666666666667, 0.999, 1.001001001001001)

        /**
         * Inverts cue = scale·audio + offset into audio = cue/scale − offset/scale. Scales outside
         * 0.85–1.15 are treated as 1. Example: scale 0.96, offset 4 gives (1.0417, −4.1667).
         */
        fun acousticToBakeTransform(bestScale: Double, bestOffset: Double): Pair<Double, Double> {
            val scale = if (bestScale in 0.85..1.15) bestScale else 1.0
            return Pair(1.0 / scale, -bestOffset / scale)
        }

        fun formatLabel(bestOffset: Double, bestScale: Double, bestR: Double, isPiecewise: Boolean = false): String {
            val sign = if (bestOffset >= 0.0) "+" else ""
            // Only non-negative offsets get an explicit '+', because the format already prints '−'
            // for negative values.
            val offTxt = String.format(Locale.US, "%s%.1fs", sign, bestOffset)
            val ds = bestScale - 1.0
            // A scale deviation of at least 0.002 gets one of two labels, depending on its
            // direction. Deviations from 0.0005 up to 0.002 get a third label, and anything
            // smaller gets none. Example: 0.95904 gives ds≈−0.041, so the first label is used.
            val fpsTxt = if (abs(ds) >= 0.002) {
                if (bestScale < 1.0) ", 25fps\u219224fps" else ", 24fps\u219225fps"
            } else if (abs(ds) >= 0.0005) {
                ", 23.976\u219424"
            } else {
                ""
            }
            val rTxt = String.format(Locale.US, "%.2f", bestR)
            // A near-zero offset with no meaningful speed change is shown as verified rather than
            // as a lock.
            if (!isPiecewise && abs(bestOffset) < 0.2 && abs(ds) < 0.0006) {
                return String.format(Locale.US, "Audio Terverifikasi (\u00b1%.1fs, r=%s)", abs(bestOffset), rTxt)
            }
            if (isPiecewise) return "Audio Lock Multi-Seg ($offTxt$fpsTxt, r=$rTxt)"
            return "Audio Lock ($offTxt$fpsTxt, r=$rTxt)"
        }
    }
}
