package com.dorlalor.cinema.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.graphics.Paint
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.performScrollToNode
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import com.dorlalor.cinema.MainActivity
import com.dorlalor.cinema.StandIns
import com.dorlalor.cinema.core.model.EpisodeItem
import com.dorlalor.cinema.core.model.MediaItem
import com.dorlalor.cinema.ui.EnigmaViewModel
import java.io.ByteArrayInputStream
import java.time.Duration
import kotlinx.coroutines.flow.update
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** The player screen in MainActivity with a title the stream stand-ins serve; each control calls the controller. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PlayerScreenTest {
    init { StandIns.use() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val model get() = ViewModelProvider(rule.activity)[EnigmaViewModel::class.java]
    private val controller get() = model.playerController
    private val state get() = controller.state.value
    private val show = MediaItem(id = "5101", title = "Ember Knights", type = "anime", idMal = 60101, origLang = "ja", source = "anilist")

    /**
     * AndroidViewModelFactory keeps the first Application of the JVM, so the view model's services
     * and preferences outlive this test: close the player and drop what it saved.
     */
    @After
    fun clearWhatThePlayerSaved() {
        rule.runOnUiThread { controller.closePlayer() }
        model.prefsStore.clearAllHistory()
        model.prefsStore.resetAllPrefs()
    }

    private fun open() {
        // Controls stay up for the whole test
        model.prefsStore.updatePrefs { copy(autoHideDurationMs = 600_000L, qualityPref = "720p") }
        rule.runOnUiThread { model.playFromItem(show) }
        rule.waitUntil(20_000) { state.streams.size >= 2 }
    }

    /** Waits for [done] while letting the main looper's clock run (the controller's position ticker). */
    private fun waitTicking(done: () -> Boolean) = rule.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()
    }

    /** Puts the player at [ms] and its cue on screen; the position ticker then keeps that cue. */
    private fun cueAt(ms: Long) = rule.runOnUiThread {
        controller.player!!.seekTo(ms)
        controller.updateSubtitleTextForSec(ms / 1000.0)
    }

    private fun clickText(text: String, substring: Boolean = false) =
        rule.onNodeWithText(text, substring = substring).performClick()

    /** The video view, as the screen lays it out and draws it. */
    private fun videoView(): TextureView {
        fun find(v: View): TextureView? = v as? TextureView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        return find(rule.activity.window.decorView)!!
    }

    @Test
    fun controlsCallThroughToTheController() {
        model.prefsStore.updatePrefs { copy(statsHud = true, pictureMode = "vivid", upscalerMode = "sharp") }
        open()
        val p = controller.player!!
        // Each tap on the picture (between the top bar and the centre row) hides or shows the controls
        repeat(4) { n ->
            rule.onRoot().performTouchInput { click(Offset(centerX, height * 0.3f)) }
            rule.waitUntil(5_000) { rule.onAllNodesWithText("Server").fetchSemanticsNodes().isEmpty() == (n % 2 == 0) }
        }
        // Mode Gambar: a colour filter on the picture, none for "natural"
        assertNotNull(ReflectionHelpers.getField<Paint>(videoView(), "mLayerPaint")?.colorFilter)
        model.prefsStore.updatePrefs { copy(pictureMode = "natural") }
        rule.waitUntil(5_000) { ReflectionHelpers.getField<Paint?>(videoView(), "mLayerPaint") == null }
        // The stats HUD: server, picture size and bitrate (probed from the master playlist), buffer
        waitTicking { state.statsHudText.isNotBlank() }
        rule.onNodeWithText("Video: 1280x720 • 2400 kbps", substring = true).assertExists()
        // Speed: the next step sets the player's speed and the state's
        clickText("1x")
        assertEquals(1.25f, p.playbackParameters.speed)
        assertEquals(1.25f, state.playbackSpeed)
        // Resize mode: fit (the picture's box inside the screen), then cover (past its sides)
        controller._state.update { it.copy(videoWidth = 1280, videoHeight = 720) }
        val root = rule.activity.window.decorView
        rule.waitUntil(5_000) { videoView().width == root.width && videoView().height < root.height }
        rule.onNodeWithContentDescription("Mode Layar").performClick()
        assertTrue(state.zoomToFill)
        rule.waitUntil(5_000) { videoView().height == root.height && videoView().width > root.width }
        // The first server's intro runs from 0 to 88 s (the Megaplay stand-in)
        waitTicking { state.showSkipIntro }
        clickText("Lewati Intro")
        assertEquals(88_000L, p.currentPosition)
        val before = p.currentPosition
        rule.onNodeWithContentDescription("Maju 10d").performClick()
        assertTrue(p.currentPosition - before >= 9_000L)
        rule.onNodeWithContentDescription("Mundur 10d").performClick()
        assertTrue(p.currentPosition - before < 1_000L)
        rule.runOnUiThread { p.pause() }
        rule.onNodeWithContentDescription("Mainkan").performClick()
        assertTrue(p.playWhenReady)

        rule.onNodeWithContentDescription("Kunci Layar").performClick()
        clickText("Layar Terkunci • Ketuk Buka")
        rule.onNodeWithContentDescription("Kunci Layar").assertExists()

        // The error banner sits clear of the centre row; then its retry, and the next-episode
        // prompt's cancel and play
        controller._state.update { it.copy(errorBanner = "Server gagal") }
        assertTrue(rule.onNodeWithText("Coba Lagi").getBoundsInRoot().bottom <= rule.onNodeWithContentDescription("Maju 10d").getBoundsInRoot().top)
        // and clear of the stats HUD, which moves below it
        assertTrue(rule.onNodeWithText("Video:", substring = true).getBoundsInRoot().top >= rule.onNodeWithText("Coba Lagi").getBoundsInRoot().bottom)
        clickText("Coba Lagi")
        assertNull(state.errorBanner)
        controller._state.update { it.copy(nextEpCountdownSec = 5, nextEpisodeAvailable = EpisodeItem(2)) }
        clickText("Batal")
        assertNull(state.nextEpCountdownSec)
        controller._state.update { it.copy(nextEpCountdownSec = 5, nextEpisodeAvailable = EpisodeItem(2)) }
        clickText("Putar")
        assertEquals(2, state.episode)

        rule.onNodeWithContentDescription("PiP").performClick()
        assertTrue(rule.activity.isInPictureInPictureMode)
        rule.runOnUiThread { rule.activity.onPictureInPictureModeChanged(false, rule.activity.resources.configuration) }
        clickText("Kembali")
        assertFalse(state.isOpen)
    }

    @Test
    fun serverAndQualitySheetsSelectThroughTheController() {
        open()
        clickText("Server")
        val target = state.streams.indices.first { it != state.activeStreamIndex }
        clickText(state.streams[target].name, substring = true)
        assertEquals(target, state.activeStreamIndex)
        assertEquals(state.streams[target].url, controller.player!!.currentMediaItem?.localConfiguration?.uri.toString())

        rule.waitUntil(10_000) { controller.player!!.trackSelectionParameters.maxVideoHeight == 720 }
        clickText("Kualitas")
        clickText("Auto")
        assertTrue(state.selectedAutoQuality)
        assertEquals(Int.MAX_VALUE, controller.player!!.trackSelectionParameters.maxVideoHeight)
    }

    @Test
    fun subtitleSheetCallsThroughToTheController() {
        open()
        clickText("Subtitle")
        rule.onNode(isToggleable()).performClick()
        assertFalse(state.subtitleEnabled)

        clickText("Cari")
        rule.waitUntil(20_000) { !state.subtitleLoading && state.subtitleTracks.any { !it.isIndo } }
        val english = state.subtitleTracks.first { !it.isIndo }
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(english.label))
        rule.onAllNodesWithText(english.label).onFirst().performClick()
        rule.waitUntil(20_000) { state.activeSubtitleTrack?.label == english.label && !state.subtitleLoading }
        // choosing a track turns subtitles back on; its cue shows at its time, above the controls
        cueAt(2_000L)
        assertTrue(state.activeSubtitleText.endsWith("Where are the others?"))
        val cue = rule.onNodeWithText("Where are the others?", substring = true).getBoundsInRoot()
        assertTrue(cue.bottom <= rule.onNodeWithText("Server").getBoundsInRoot().top)

        // The hand offset: half a second later, kept with the title's saved offset
        val key = "anime_5101_1_1|${state.activeSubtitleTrack!!.url}"
        val saved = model.prefsStore.getSubSyncOffset(key).first
        clickText("Subtitle")
        rule.onNodeWithText("Geser subtitle +0.0 d").assertExists()
        clickText("+0.5d")
        assertEquals(-0.5, state.subtitleSyncOffsetSec, 1e-9)
        assertEquals(saved + 0.5, model.prefsStore.getSubSyncOffset(key).first, 1e-9)
        // Loading the track again bakes the kept offset in; the label still shows it
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(english.label))
        rule.onAllNodesWithText(english.label).onFirst().performClick()
        rule.waitUntil(20_000) { state.subtitleBakedOffsetSec == saved + 0.5 && !state.subtitleLoading }
        cueAt(1_200L)
        assertEquals("", state.activeSubtitleText)
        clickText("Subtitle")
        rule.onNodeWithText("Geser subtitle +0.5 d").assertExists()

        clickText("Sync Audio")
        rule.waitUntil(20_000) { state.acousticState.status in setOf("running", "failed", "locked") }
        clickText("Terjemahkan")
        rule.waitUntil(20_000) { state.activeSubtitleTrack?.isIndo == true }

        clickText("Tanpa subtitle")
        assertNull(state.activeSubtitleTrack)

        // Upload goes through the system document picker
        val uri = Uri.parse("content://test.files/picked.srt")
        shadowOf(rule.activity.contentResolver).registerInputStream(
            uri, ByteArrayInputStream("1\n00:00:01,000 --> 00:00:03,000\nHalo dari file\n".toByteArray()),
        )
        clickText("Subtitle")
        clickText("Upload .srt/.vtt/.ass")
        val picker = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        shadowOf(rule.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitUntil(10_000) { state.activeSubtitleTrack?.label == "File Lokal" }
    }

    @Test
    fun skipOutroAndEpisodeSheetSwitchTheEpisode() {
        open()
        rule.waitUntil(20_000) { state.episodes.isNotEmpty() }
        // In the outro (1310–1400 s) with a next episode out, skipping the outro plays it
        rule.runOnUiThread { controller.player!!.seekTo(1_320_000L) }
        waitTicking { state.showSkipOutro }
        clickText("Lewati Outro")
        assertEquals(2, state.episode)
        rule.waitUntil(20_000) { state.streams.isNotEmpty() }
        clickText("Episode")
        clickText("Ep 4", substring = true)
        assertEquals(4, state.episode)
        // The episode left by the switch resumes where it was
        rule.waitUntil(20_000) { state.streams.isNotEmpty() }
        clickText("Episode")
        rule.onAllNodesWithText("Ep 1", substring = true).onFirst().performClick()
        rule.waitUntil(20_000) { state.streams.isNotEmpty() }
        assertTrue(controller.player!!.currentPosition in 1_320_000L..1_321_000L)
    }
}
