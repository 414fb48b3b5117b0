/*
 * Checks that AcousticSyncEngine.solveLiveRingAlignment recovers a known 3 s offset from a
 * loudness ring built to match shifted cues, and that a short ring is not solved.
 */
package com.dorlalor.cinema.subtitle

import com.dorlalor.cinema.core.model.SubtitleCue
import com.dorlalor.cinema.core.network.EnigmaHttpClient
import com.dorlalor.cinema.player.LiveAcousticSample
import java.nio.file.Files
import java.util.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AcousticSyncEngineTest {
    // As core/ServiceLocator.kt builds it.
    private val dir = Files.createTempDirectory("acoustic").toFile()
    private val engine = AcousticSyncEngine(EnigmaHttpClient(dir), dir)

    /**
     * Seed 7 makes the 60 cues the same on every run: each starts 0.5–4 s after the previous one
     * ends, beginning after 5 s, and lasts 1.5–4 s.
     */
    private val cues = Random(7).let { rnd ->
        var t = 5.0
        List(60) {
            val start = t + 0.5 + rnd.nextDouble() * 3.5
            val end = start + 1.5 + rnd.nextDouble() * 2.5
            t = end
            SubtitleCue(start, end, "line $it")
        }
    }

    @Test
    fun theLiveRingFindsHowLateTheSubtitlesAre() {
        // The audio speaks 3 s before its cue: loud wherever a cue covers t + 3.
        val ring = (200..1800).map { i ->
            val t = i / 10.0
            LiveAcousticSample(t, if (cues.any { t + 3.0 in it.start..it.end }) 0.2f else 0.01f)
        }
        val r = engine.solveLiveRingAlignment(rawCues = cues, ring = ring, appliedSyncOffset = 0.0)
        assertTrue(r.ok && r.locked)
        // The offset must land within 0.15 s of 3.0, and the scale must be exactly 1.0.
        assertEquals(3.0, r.bestOffset, 0.15)
        assertEquals(1.0, r.bestScale, 0.0)
        // Too few samples: nothing is solved.
        assertFalse(engine.solveLiveRingAlignment(cues, ring.take(100)).ok)
    }
}
