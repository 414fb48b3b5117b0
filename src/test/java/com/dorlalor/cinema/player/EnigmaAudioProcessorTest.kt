/*
 * Feeds one second of a 16-bit mono sine tone through EnigmaAudioProcessor and checks the
 * LiveAcousticSample ring it keeps. ringFor calls configure, flush, configureDsp and
 * updatePlayhead in that order before it queues the buffer and reads ringSnapshot.
 */
package com.dorlalor.cinema.player

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class EnigmaAudioProcessorTest {
    private val rate = 48_000

    /** One second of a mono 16-bit tone at [hz], run through a configured processor. */
    private fun ringFor(hz: Double, playheadSec: Double = 30.0): List<LiveAcousticSample> {
        val p = EnigmaAudioProcessor()
        p.configure(AudioProcessor.AudioFormat(rate, 1, C.ENCODING_PCM_16BIT))
        p.flush()
        p.configureDsp("cinema", normalize = false, boost = 1.0f)
        p.updatePlayhead(playheadSec)
        val buf = ByteBuffer.allocateDirect(rate * 2).order(ByteOrder.nativeOrder())
        // 48,000 shorts at amplitude 16,000, about half of full scale, fill exactly the rate * 2
        // bytes allocated.
        for (i in 0 until rate) buf.putShort((sin(2 * PI * hz * i / rate) * 16_000).toInt().toShort())
        // flip sets the limit to the bytes written and the position to zero, so queueInput reads
        // the whole tone.
        buf.flip()
        p.queueInput(buf)
        return p.ringSnapshot()
    }

    @Test fun ringKeepsOneSpeechBandSamplePerTenthOfASecond() {
        val speech = ringFor(1_000.0)
        // One second at one sample per 0.1 s gives 10 entries, all stamped from the 30 s playhead.
        assertEquals(10, speech.size)
        assertTrue(speech.all { it.tSec >= 30.0 && it.tSec < 31.0 })
        // 1 kHz sits inside the 380 Hz – 2.8 kHz band; 60 Hz hum is filtered out
        val hum = ringFor(60.0)
        assertTrue(speech.last().rms > 0.2f)
        // The 60 Hz hum must come out below a twentieth of the 1 kHz tone's RMS.
        assertTrue(hum.last().rms < speech.last().rms / 20)
    }

    @Test fun noSamplesWhilePaused() {
        // A negative playhead (-1.0) must leave the ring empty.
        assertTrue(ringFor(1_000.0, playheadSec = -1.0).isEmpty())
    }
}
