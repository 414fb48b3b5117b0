/*
 * The full-screen video player. The video surface is an AndroidView whose TextureView is handed to
 * the controller's ExoPlayer, sized for the resize mode and drawn with the picture settings; over
 * it sit the subtitle text the controller sets, the controls (back, lock, PiP, close, seek ±10 s,
 * play/pause, progress, speed, resize mode), the skip-intro/outro and
 * next-episode prompts, the loading and error banners, and one sheet at a time for server,
 * quality, audio, subtitle and episode choices. Every action goes to the controller or to one of
 * the callbacks; the screen only keeps which sheet is open and whether the controls are shown.
 */
package com.dorlalor.cinema.ui.screens

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.os.Build
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Audiotrack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Dns
import androidx.compose.material.icons.rounded.FitScreen
import androidx.compose.material.icons.rounded.HighQuality
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Subtitles
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material.icons.rounded.ZoomOutMap
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.dorlalor.cinema.core.model.EnigmaPrefs
import com.dorlalor.cinema.core.model.EpisodeItem
import com.dorlalor.cinema.engine.MediaInspector
import com.dorlalor.cinema.player.EnigmaPlayerController
import com.dorlalor.cinema.player.PlayerUiState
import com.dorlalor.cinema.ui.theme.EnigmaColors
import kotlinx.coroutines.delay
import kotlin.math.roundToLong

/** The speeds the speed control steps through, from normal. */
private val PLAYBACK_SPEEDS = listOf(1f, 1.25f, 1.5f, 2f, 0.5f, 0.75f)

/*
 * Picks which player sheet is shown, and NONE means no sheet is open.
 */
private enum class PlayerSheetType { NONE, SERVER, QUALITY, AUDIO, SUBTITLE, EPISODE }

/*
 * Wraps a two-argument key function and an episode list so a list can look up keys by index alone.
 */
private class EpisodeSheetKey(
    private val key: (Int, EpisodeItem) -> Any,
    private val items: List<EpisodeItem>
) : (Int) -> Any {
    /**
     * Looks up the entry at index i and passes both to the wrapped key function, so an index past
     * the end of the list throws IndexOutOfBoundsException before any key is built.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}

/*
 * Looks up the item at the given index and always returns null as the content type.
 */
private class EpisodeSheetContentType(
    private val items: List<EpisodeItem>
) : (Int) -> Any? {
    /**
     * The entry at i is read only to range-check the index, and every valid index gets null, so
     * all episode rows share one content type.
     */
    override fun invoke(i: Int): Any? = items[i].let { null }
}

/**
 * Draws the player for one PlayerUiState. The controller plays and reports state, and prefs supply
 * picture, subtitle and gesture settings. With compact true, only the picture and subtitle are
 * drawn. locked and its change callback come from the caller, and onUpdatePrefs takes a transform
 * of the current prefs rather than a finished value.
 */
@Composable
fun PlayerScreen(
    controller: EnigmaPlayerController,
    state: PlayerUiState,
    prefs: EnigmaPrefs,
    compact: Boolean,
    locked: Boolean,
    onLockedChange: (Boolean) -> Unit,
    onUpdatePrefs: (EnigmaPrefs.() -> EnigmaPrefs) -> Unit,
    onPipRequest: () -> Unit,
    onClose: () -> Unit,
) {
    // Kept here rather than in PlayerOverlays so the subtitle can read it. It also keeps its value
    // while compact mode takes PlayerOverlays (and its own remembered state) out of composition.
    var controlsVisible by remember { mutableStateOf(true) }
    // maxWidth and maxHeight are passed on as plain dp numbers, and the box that comes back is
    // turned back into dp for the video view, so the whole computation stays in dp.
    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        // The picture's box in the screen for the resize mode: fitted, covering or filling it
        val (videoW, videoH) = MediaInspector.computeDisplayVideoBox(
            maxWidth.value, maxHeight.value, state.videoWidth, state.videoHeight, state.videoPixelRatio, state.resizeMode,
        )
        // Remembered per picture mode so update gets the same Paint object each recomposition and
        // only swaps it when the mode changes; null leaves the layer unfiltered.
        val picturePaint = remember(prefs.pictureMode) { picturePaint(prefs.pictureMode) }
        // The effect is built only for the "sharp" mode on API 33 and up; for every other value it
        // is null, and update then sets a null render effect, which removes any earlier
        // sharpening.
        val sharpen = remember(prefs.upscalerMode) { if (prefs.upscalerMode == "sharp" && Build.VERSION.SDK_INT >= 33) sharpenEffect() else null }
        // A new playerRevision (a new ExoPlayer) or another server makes the view again and hands
        // it to the controller's current player.
        key(state.playerRevision, state.activeStreamIndex) {
            // factory attaches the new view to whatever player the controller holds at that moment
            // (nothing if it is null), and onRelease detaches it when the key changes or the
            // screen leaves. update reapplies the paint and effect on every recomposition.
            AndroidView(
                factory = { ctx -> TextureView(ctx).also { controller.player?.setVideoTextureView(it) } },
                modifier = Modifier.requiredSize(videoW.dp, videoH.dp),
                update = { view ->
                    view.setLayerPaint(picturePaint)
                    if (Build.VERSION.SDK_INT >= 33) view.setRenderEffect(sharpen)
                },
                onRelease = { view -> controller.player?.clearVideoTextureView(view) },
            )
        }

        // A blank cue draws nothing, so there is no empty subtitle box between lines.
        if (state.subtitleEnabled && state.activeSubtitleText.isNotBlank()) {
            // aboveControls is true only when the screen is full size, unlocked and showing
            // controls; only then is the line lifted over the bottom bar.
            PlayerSubtitleText(state.activeSubtitleText, prefs, !compact && !locked && controlsVisible, Modifier.align(Alignment.BottomCenter))
        }

        // In compact mode (picture-in-picture) only the picture and the subtitle are drawn.
        if (!compact) {
            // The lambda writes back into controlsVisible here, so auto-hide and taps in the
            // overlays change the state this function owns.
            PlayerOverlays(controller, state, prefs, locked, controlsVisible, { controlsVisible = it }, onLockedChange, onUpdatePrefs, onPipRequest, onClose)
        }
    }
}

/**
 * Mode Gambar as a colour filter on the picture: "natural" as decoded, "cinema" with a little more
 * contrast, "vivid" with more contrast and saturation.
 */
private fun picturePaint(mode: String): Paint? {
    // Any mode other than "natural" and "vivid", including "cinema" and unknown strings, gets the
    // contrast step alone.
    if (mode == "natural") return null
    // The contrast gain for both filtered modes.
    val contrast = 1.1f
    // The offset keeps mid-grey fixed while stretching the range: shift is 128 × (1 − 1.1) =
    // −12.8, so a channel of 128 stays 128, 200 becomes 207.2 and 20 becomes 9.2 on the 0–255
    // scale the matrix uses.
    val shift = 128f * (1f - contrast)
    // For "vivid" the matrix starts as a saturation boost of 1.35; otherwise it starts as the
    // identity.
    val matrix = ColorMatrix().apply { if (mode == "vivid") setSaturation(1.35f) }
    // postConcat puts the contrast matrix after the one already held, so saturation is applied
    // first and contrast second; the fourth row leaves alpha untouched.
    matrix.postConcat(ColorMatrix(floatArrayOf(contrast, 0f, 0f, 0f, shift, 0f, contrast, 0f, 0f, shift, 0f, 0f, contrast, 0f, shift, 0f, 0f, 0f, 1f, 0f)))
    // The filter is applied as the layer paint of the TextureView, so it affects only the video
    // frames, not the overlays.
    return Paint().apply { colorFilter = ColorMatrixColorFilter(matrix) }
}

/** Upscaler "sharp": an unsharp mask over the scaled picture (a runtime shader, Android 13 on). */
@androidx.annotation.RequiresApi(33)
private fun sharpenEffect(): RenderEffect = RenderEffect.createRuntimeShaderEffect(
    RuntimeShader(
        """
        uniform shader video;
        half4 main(float2 p) {
            half4 c = video.eval(p);
            half4 around = (video.eval(p + float2(1, 0)) + video.eval(p - float2(1, 0)) +
                video.eval(p + float2(0, 1)) + video.eval(p - float2(0, 1))) * 0.25;
            return half4(clamp(c.rgb + (c.rgb - around.rgb) * 0.8, 0.0, 1.0), c.a);
        }
        """.trimIndent(),
    ),
    "video",
)

/** Everything drawn over the picture: tap area, banners, controls, prompts and the open sheet. */
@Composable
private fun BoxScope.PlayerOverlays(
    controller: EnigmaPlayerController,
    state: PlayerUiState,
    prefs: EnigmaPrefs,
    locked: Boolean,
    controlsVisible: Boolean,
    onControlsVisibleChange: (Boolean) -> Unit,
    onLockedChange: (Boolean) -> Unit,
    onUpdatePrefs: (EnigmaPrefs.() -> EnigmaPrefs) -> Unit,
    onPipRequest: () -> Unit,
    onClose: () -> Unit,
) {
    // Only one sheet can be open at a time. Because this lives inside PlayerOverlays, it returns
    // to NONE whenever compact mode takes the overlays out of composition.
    var sheet by remember { mutableStateOf(PlayerSheetType.NONE) }
    // The tap handler outlives recompositions; it reads the current visibility through this
    val visibleNow by rememberUpdatedState(controlsVisible)
    // The error banner's height, so the stats HUD can sit below it
    var bannerHeight by remember { mutableStateOf(0) }
    // Controls hide on their own after the configured time while the video plays; any tap or
    // state change that restarts this effect shows them for the full time again.
    LaunchedEffect(controlsVisible, state.isPlaying, sheet) {
        // Waits only while the controls show, the video plays and no sheet is open. Any change to
        // those three keys cancels the pending delay. A change to autoHideDurationMs alone does
        // not restart it.
        if (controlsVisible && state.isPlaying && sheet == PlayerSheetType.NONE) {
            // Suspends for the configured time; if the effect is cancelled first, the hide below
            // never runs.
            delay(prefs.autoHideDurationMs)
            // Hides through the callback, since the flag belongs to PlayerScreen.
            onControlsVisibleChange(false)
        }
    }

    // Taps on the picture (not on the controls drawn above it) show or hide the controls.
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(prefs.gestures) {
                // The handler restarts when the gestures setting changes. Because onDoubleTap is
                // always given, a single tap is reported only after the double-tap timeout, and a
                // double tap never toggles the controls twice, even with gestures off.
                detectTapGestures(
                    onTap = { onControlsVisibleChange(!visibleNow) },
                    // With gestures on, a double tap on the left half rewinds and on the right
                    // half skips forward, 10 s each, like the buttons.
                    onDoubleTap = { offset ->
                        if (prefs.gestures) controller.seekBy(if (offset.x < size.width / 2) -10_000L else 10_000L)
                    },
                )
            },
    )

    // The spinner shows for both server loading and buffering, but the text label only for server
    // loading.
    if (state.isLoadingServers || state.isBuffering) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            CircularProgressIndicator(color = EnigmaColors.primary)
            // Only server loading gets the message below the spinner.
            if (state.isLoadingServers) {
                // The pill uses the same translucent black as the locked banner.
                Surface(shape = RoundedCornerShape(20.dp), color = Color.Black.copy(alpha = 0.6f), content = PlayerScreenComposableSingletons.serverLoadingMessage)
            }
        }
    }

    // The HUD shows only when the setting is on and the controller has produced text.
    if (prefs.statsHud && state.statsHudText.isNotBlank()) {
        // Below the error banner while it shows, so both can be read
        val belowBanner = if (state.errorBanner != null && !locked) with(LocalDensity.current) { bannerHeight.toDp() + 8.dp } else 0.dp
        // Drawn before the locked check, so the stats stay visible on a locked screen.
        Text(
            state.statsHudText,
            modifier = Modifier.align(Alignment.TopStart).padding(top = 64.dp + belowBanner, start = 12.dp).background(Color.Black.copy(alpha = 0.5f)).padding(6.dp),
            color = EnigmaColors.successGreen,
            fontSize = 10.sp,
        )
    }

    // Everything after this block (controls, prompts, error banner, toast and sheet) is skipped
    // while locked. The tap area above is still in place.
    if (locked) {
        // While locked only the banner reacts; it unlocks the screen.
        Surface(
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 20.dp).clip(RoundedCornerShape(20.dp)).clickable { onLockedChange(false) },
            shape = RoundedCornerShape(20.dp),
            color = Color.Black.copy(alpha = 0.6f),
            content = PlayerScreenComposableSingletons.lockedBannerContent,
        )
        // Leaves the composable early, so none of the later overlays take part in composition
        // while locked.
        return
    }

    // Drawn after the tap box, so its buttons sit above it and receive their own taps.
    if (controlsVisible) {
        // The controls open a sheet by setting the state kept here.
        PlayerControls(controller, state, onLockedChange, onPipRequest, onClose, { sheet = it })
    }

    // The skip prompts and the next-episode card stay visible with the controls hidden.
    Column(
        Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 96.dp),
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The intro and outro buttons each show on their own flag, so both can appear at once.
        if (state.showSkipIntro) {
            Button(onClick = { controller.skipIntro() }, colors = ButtonDefaults.buttonColors(containerColor = Color.White), content = PlayerScreenComposableSingletons.skipIntroContent)
        }
        if (state.showSkipOutro) {
            Button(onClick = { controller.skipOutro() }, colors = ButtonDefaults.buttonColors(containerColor = Color.White), content = PlayerScreenComposableSingletons.skipOutroContent)
        }
        // The card exists only while the controller reports a countdown; null removes it.
        state.nextEpCountdownSec?.let { sec ->
            Surface(shape = RoundedCornerShape(10.dp), color = EnigmaColors.bgCard, border = BorderStroke(1.dp, EnigmaColors.borderSubtle)) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Taken once so the label can fall back when the next episode is unknown.
                    val next = state.nextEpisodeAvailable
                    // Without a next-episode entry the number is the current episode plus one:
                    // episode 4 gives "Episode 5 diputar dalam 7 dtk" for a 7-second countdown.
                    Text(
                        "Episode ${next?.episodeNumber ?: (state.episode + 1)} diputar dalam $sec dtk",
                        color = Color.White,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // Cancel and play-now both go to the controller, which owns the countdown.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton(onClick = { controller.cancelNextEpisode() }, content = PlayerScreenComposableSingletons.cancelNextEpisodeLabel)
                        Button(onClick = { controller.playNextEpisode() }, colors = ButtonDefaults.buttonColors(containerColor = EnigmaColors.primary), content = PlayerScreenComposableSingletons.playNextEpisodeLabel)
                    }
                }
            }
        }
    }

    // A non-null message shows the banner; it is never shown while locked because of the early
    // return above.
    state.errorBanner?.let { error ->
        // Below the top bar, so the centre row (seek and play) stays free to tap
        Surface(
            modifier = Modifier.align(Alignment.TopCenter).padding(start = 24.dp, end = 24.dp, top = 64.dp).onSizeChanged { bannerHeight = it.height },
            shape = RoundedCornerShape(10.dp),
            color = EnigmaColors.bgCard,
            border = BorderStroke(1.dp, EnigmaColors.primary.copy(alpha = 0.5f)),
        ) {
            // The message and its two actions are stacked and centred in the card.
            Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(error, color = Color.White, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Retry leaves server choice to the controller.
                    Button(onClick = { controller.retry() }, colors = ButtonDefaults.buttonColors(containerColor = EnigmaColors.primary), content = PlayerScreenComposableSingletons.retryContent)
                    // Opens the server sheet directly, so a new server can be picked without
                    // bringing up the controls first.
                    Button(onClick = { sheet = PlayerSheetType.SERVER }, colors = ButtonDefaults.buttonColors(containerColor = EnigmaColors.bgCardHover), content = PlayerScreenComposableSingletons.chooseServerLabel)
                }
            }
        }
    }

    // Plain text with a background, not a Surface, so taps pass through to the controls.
    state.toastMessage?.let { msg ->
        Text(
            msg,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 72.dp)
                .background(Color.Black.copy(alpha = 0.75f), RoundedCornerShape(8.dp))
                .padding(horizontal = 14.dp, vertical = 8.dp),
            color = Color.White,
            style = MaterialTheme.typography.labelLarge,
        )
    }

    // A sheet is composed only while one is chosen.
    if (sheet != PlayerSheetType.NONE) {
        // Every way of closing (the scrim, or picking an option) sets the state back to NONE
        // through this lambda.
        PlayerSheet(sheet, controller, state, prefs, onUpdatePrefs) { sheet = PlayerSheetType.NONE }
    }
}

/**
 * Subtitle line drawn over the video in the size, style and position the settings name; above the
 * bottom controls while they show.
 */
@Composable
private fun PlayerSubtitleText(text: String, prefs: EnigmaPrefs, aboveControls: Boolean, modifier: Modifier) {
    // Unknown size values fall back to 18 sp, the same as "md".
    val fontSize = when (prefs.subSize) { "sm" -> 14.sp; "lg" -> 22.sp; else -> 18.sp }
    // Base offset plus 112 dp when the bottom controls show: "mid" with controls gives 90 + 112 =
    // 202 dp, and an unknown position without controls gives 28 dp.
    val bottom = when (prefs.subPosition) { "mid" -> 90.dp; "high" -> 160.dp; else -> 28.dp } + if (aboveControls) 112.dp else 0.dp
    // "box" draws normal weight on a translucent black box; any other style uses bold text with a
    // shadow on a transparent background so it stays readable on bright frames.
    val boxed = prefs.subStyle == "box"
    // The padding before the background sets the text's distance from the bottom; the padding
    // after it makes the inner margin of the box.
    Text(
        text,
        modifier = modifier
            .padding(start = 24.dp, end = 24.dp, bottom = bottom)
            .background(if (boxed) Color.Black.copy(alpha = 0.6f) else Color.Transparent, RoundedCornerShape(4.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = Color.White,
        fontSize = fontSize,
        fontWeight = if (boxed) FontWeight.Normal else FontWeight.Bold,
        textAlign = TextAlign.Center,
        style = if (boxed) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyLarge.copy(
            shadow = androidx.compose.ui.graphics.Shadow(Color.Black, blurRadius = 6f),
        ),
    )
}

/**
 * Draws the controls layer: the top bar, the centre seek and play row, and the bottom bar with
 * progress, speed, resize and sheet buttons. Sheets are opened through onOpenSheet; everything
 * else goes to the controller or the callbacks.
 */
@Composable
private fun PlayerControls(
    controller: EnigmaPlayerController,
    state: PlayerUiState,
    onLockedChange: (Boolean) -> Unit,
    onPipRequest: () -> Unit,
    onClose: () -> Unit,
    onOpenSheet: (PlayerSheetType) -> Unit,
) {
    // The scrim dims the picture only while the controls are visible.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f))) {
        Row(
            Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back pill runs the same onClose as the close icon at the end of the row.
            Surface(
                modifier = Modifier.clip(RoundedCornerShape(20.dp)).clickable(onClick = onClose),
                shape = RoundedCornerShape(20.dp),
                color = Color.Black.copy(alpha = 0.5f),
                content = PlayerScreenComposableSingletons.backButtonContent,
            )
            // The weight lets the title take the remaining width and end in an ellipsis instead of
            // pushing the icons off screen.
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(state.title, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                // The episode line is left out for a blank label.
                if (state.episodeLabel.isNotBlank()) {
                    Text(state.episodeLabel, color = EnigmaColors.textSecondary, maxLines = 1, style = MaterialTheme.typography.labelMedium)
                }
            }
            // Locks through the caller; the unlock banner in PlayerOverlays is the only way back.
            IconButton(onClick = { onLockedChange(true) }, content = PlayerScreenComposableSingletons.lockIcon)
            // Picture-in-picture is requested from the caller.
            IconButton(onClick = onPipRequest, content = PlayerScreenComposableSingletons.pipIcon)
            // Same action as the back pill.
            IconButton(onClick = onClose, content = PlayerScreenComposableSingletons.closeIcon)
        }

        // The three centre buttons, spaced apart so they are hard to mistap.
        Row(
            Modifier.align(Alignment.Center),
            horizontalArrangement = Arrangement.spacedBy(36.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The seek is relative to the current position, the same 10 s as the left double tap.
            IconButton(onClick = { controller.seekBy(-10_000L) }, content = PlayerScreenComposableSingletons.rewindIcon)
            // A single call toggles the state; the icon follows state.isPlaying on the next
            // recomposition.
            IconButton(onClick = { controller.togglePlayPause() }, modifier = Modifier.size(64.dp)) {
                Icon(
                    if (state.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    if (state.isPlaying) "Jeda" else "Mainkan",
                    modifier = Modifier.size(48.dp),
                    tint = Color.White,
                )
            }
            // The forward counterpart of the rewind button.
            IconButton(onClick = { controller.seekBy(10_000L) }, content = PlayerScreenComposableSingletons.forwardIcon)
        }

        // The bottom bar: the time row on top and the sheet buttons below it.
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
            // While the thumb is dragged its own position is shown; on release the difference to
            // the playing position is sent as one seek.
            var dragMs by remember { mutableStateOf<Long?>(null) }
            // A negative or unknown duration counts as 0, which shows 0:00 and pins the slider at
            // 0.
            val duration = state.durationMs.coerceAtLeast(0L)
            // 30000 ms into a 120000 ms video shows the slider at 0.25.
            val shownMs = dragMs ?: state.currentPositionMs
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the drag position while dragging, so the time follows the thumb.
                Text(formatPlayerTime(shownMs), color = Color.White, style = MaterialTheme.typography.labelSmall)
                // With a zero duration, drags are ignored and nothing is seeked. A drag to 0.5 of
                // 120000 ms sets dragMs to 60000. On release, seekBy gets 60000 − 30000 = +30000
                // when playback is at 30000, because the controller seeks relatively.
                Slider(
                    value = if (duration > 0) (shownMs.toFloat() / duration).coerceIn(0f, 1f) else 0f,
                    onValueChange = { if (duration > 0) dragMs = (it * duration).toLong() },
                    onValueChangeFinished = {
                        dragMs?.let { controller.seekBy(it - state.currentPositionMs) }
                        dragMs = null
                    },
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
                )
                // Shows the total length, using the same coerced duration as the slider.
                Text(formatPlayerTime(duration), color = Color.White, style = MaterialTheme.typography.labelSmall)
                // Each tap takes the next speed, and the next resize mode (fit, cover, fill)
                TextButton(onClick = { controller.setPlaybackSpeed(PLAYBACK_SPEEDS[(PLAYBACK_SPEEDS.indexOf(state.playbackSpeed) + 1) % PLAYBACK_SPEEDS.size]) }) {
                    // A speed not in the list has index −1, so the next tap goes to index 0, which
                    // is 1x. Stepping 0.75 wraps from the last index to 1x, and 2x goes to 0.5x.
                    // The label drops a trailing ".0", so 1.0 shows "1x" and 1.25 shows "1.25x".
                    Text("${state.playbackSpeed.toString().removeSuffix(".0")}x", color = Color.White, style = MaterialTheme.typography.labelMedium)
                }
                // Modes run 0, 1, 2 and then wrap, so mode 2 goes back to 0. The icon follows the
                // controller's zoomToFill flag, not the mode number.
                IconButton(onClick = { controller.setResizeMode((state.resizeMode + 1) % 3) }) {
                    Icon(if (state.zoomToFill) Icons.Rounded.ZoomOutMap else Icons.Rounded.FitScreen, "Mode Layar", tint = Color.White)
                }
            }
            // The sheet buttons sit in their own row under the progress bar.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each button only picks which sheet PlayerOverlays opens.
                PlayerSheetButton(Icons.Rounded.Dns, "Server") { onOpenSheet(PlayerSheetType.SERVER) }
                PlayerSheetButton(Icons.Rounded.HighQuality, "Kualitas") { onOpenSheet(PlayerSheetType.QUALITY) }
                PlayerSheetButton(Icons.Rounded.Audiotrack, "Audio") { onOpenSheet(PlayerSheetType.AUDIO) }
                PlayerSheetButton(Icons.Rounded.Subtitles, "Subtitle") { onOpenSheet(PlayerSheetType.SUBTITLE) }
                // The episode sheet can only be opened when there are episodes to list.
                if (state.episodes.isNotEmpty()) {
                    PlayerSheetButton(Icons.Rounded.VideoLibrary, "Episode") { onOpenSheet(PlayerSheetType.EPISODE) }
                }
            }
        }
    }
}

/**
 * A small text button with a white icon and label, used for each sheet entry in the bottom row.
 */
@Composable
private fun PlayerSheetButton(icon: ImageVector, label: String, onClick: () -> Unit) {
    // The tighter padding lets all five buttons fit on one row.
    TextButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 4.dp, vertical = 4.dp)) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
        Spacer(Modifier.width(4.dp))
        Text(label, color = Color.White, maxLines = 1, style = MaterialTheme.typography.labelMedium)
    }
}

/** The open sheet, drawn as a panel at the bottom over a scrim that closes it when tapped. */
@Composable
private fun PlayerSheet(
    type: PlayerSheetType,
    controller: EnigmaPlayerController,
    state: PlayerUiState,
    prefs: EnigmaPrefs,
    onUpdatePrefs: (EnigmaPrefs.() -> EnigmaPrefs) -> Unit,
    onDismiss: () -> Unit,
) {
    // Captured here and handed to the episode row content.
    val context = LocalContext.current
    // The system document picker; the chosen file goes to the controller, which reads
    // .srt/.vtt/.ass itself.
    val pickSubtitle = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) controller.loadLocalSubtitle(uri)
    }
    // The scrim fills the screen, so a tap anywhere outside the panel dismisses the sheet.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .pointerInput(Unit) { detectTapGestures { onDismiss() } },
    ) {
        // The empty tap detector takes taps on the panel itself, so they do not reach the scrim
        // and close the sheet. Scrolling inside the lists still works.
        Surface(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .heightIn(max = 420.dp)
                .pointerInput(Unit) { detectTapGestures { } },
            shape = RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp),
            color = EnigmaColors.bgAlt,
        ) {
            // The title sits above the body chosen for the sheet type.
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    when (type) {
                        // Each sheet type has its own title.
                        PlayerSheetType.SERVER -> "Server"
                        PlayerSheetType.QUALITY -> "Kualitas Video"
                        PlayerSheetType.AUDIO -> "Trek Audio"
                        PlayerSheetType.SUBTITLE -> "Subtitle"
                        else -> "Daftar Episode"
                    },
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Picks the body for the sheet type; each option row dismisses the sheet after its
                // action.
                when (type) {
                    // One row per stream, and the row at activeStreamIndex is marked.
                    PlayerSheetType.SERVER -> LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The index doubles as the server id passed to selectServer.
                        itemsIndexed(state.streams) { index, stream ->
                            val res = stream.verifiedRes.ifBlank { stream.quality }
                            // A verified resolution wins over the advertised quality, giving a
                            // label such as "name • 1080p" with the provider underneath.
                            SheetOptionRow("${stream.name} • $res", stream.provider, index == state.activeStreamIndex) {
                                // Select first, then close, so the choice is made even though the
                                // sheet leaves composition.
                                controller.selectServer(index)
                                onDismiss()
                            }
                        }
                    }
                    // "Auto" first, then the reported quality tracks.
                    PlayerSheetType.QUALITY -> LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        item {
                            // Marked when the controller reports automatic quality.
                            SheetOptionRow("Auto", null, state.selectedAutoQuality) {
                                // null asks the controller for automatic quality.
                                controller.selectQuality(null)
                                onDismiss()
                            }
                        }
                        // The index is unused; each option is passed whole to the controller.
                        itemsIndexed(state.qualityTracks) { _, option ->
                            SheetOptionRow(option.label, null, !state.selectedAutoQuality && option.isSelected) {
                                controller.selectQuality(option)
                                onDismiss()
                            }
                        }
                    }
                    PlayerSheetType.AUDIO -> LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // An empty list means only one audio track, so a note is shown instead of
                        // rows.
                        if (state.audioTracks.isEmpty()) {
                            item { Text("Hanya satu trek audio.", color = EnigmaColors.textMuted, style = MaterialTheme.typography.bodySmall) }
                        }
                        // Marked by the option's own isSelected flag.
                        itemsIndexed(state.audioTracks) { _, option ->
                            SheetOptionRow(option.label, null, option.isSelected) {
                                controller.selectAudioTrack(option)
                                onDismiss()
                            }
                        }
                    }
                    PlayerSheetType.SUBTITLE -> SubtitleSheetContent(controller, state, prefs, onUpdatePrefs, { pickSubtitle.launch("*/*") }, onDismiss)
                    else -> {
                        // Read once so the key, content type and content all index the same list.
                        val episodes = state.episodes
                        // Rebuilt only when episodes, state or controller change; onDismiss and
                        // context are not keys.
                        val itemContent = remember(episodes, state, controller) {
                            EpisodeItemContent(episodes, state, controller, onDismiss, context)
                        }
                        // Each row is keyed and drawn through the wrappers above.
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The key joins index and episode number, for example "0_1" for the
                            // first row showing episode 1. The index keeps keys unique even when
                            // two entries share a number.
                            items(
                                count = episodes.size,
                                key = EpisodeSheetKey({ i, ep -> "${i}_${ep.episodeNumber}" }, episodes),
                                contentType = EpisodeSheetContentType(episodes),
                            ) { i -> itemContent(this, i) }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The subtitle sheet body: the on/off switch, upload, acoustic sync, translation, size, manual
 * offset, search and the track list. Every action goes to the controller or to onUpdatePrefs; only
 * the search text is held here.
 */
@Composable
private fun SubtitleSheetContent(
    controller: EnigmaPlayerController,
    state: PlayerUiState,
    prefs: EnigmaPrefs,
    onUpdatePrefs: (EnigmaPrefs.() -> EnigmaPrefs) -> Unit,
    onUpload: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The automatic search's other title (the original one), which the subtitle sites know
    var query by remember { mutableStateOf(state.mediaDetails?.originalTitle?.ifBlank { null } ?: state.title) }
    // One scrolling list holds all the subtitle controls and the tracks.
    LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Turning subtitles off hides the overlay text without clearing the chosen track.
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Tampilkan subtitle", modifier = Modifier.weight(1f), color = Color.White, style = MaterialTheme.typography.bodyMedium)
                // Follows the controller's flag, so it stays in sync with other changes.
                Switch(checked = state.subtitleEnabled, onCheckedChange = { controller.setSubtitlesEnabled(it) })
            }
        }
        // Upload, sync and translate sit in one row.
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Launches the picker through the lambda from PlayerSheet.
                Surface(
                    modifier = Modifier.clip(RoundedCornerShape(16.dp)).clickable(onClick = onUpload),
                    shape = RoundedCornerShape(16.dp),
                    color = EnigmaColors.infoBlue.copy(alpha = 0.12f),
                    border = BorderStroke(1.dp, EnigmaColors.infoBlue.copy(alpha = 0.4f)),
                    content = PlayerScreenComposableSingletons.uploadSubtitleContent,
                )
                // Starts the acoustic sync; its progress is shown in the status line below.
                Button(
                    onClick = { controller.runAcousticSync() },
                    colors = ButtonDefaults.buttonColors(containerColor = EnigmaColors.primary),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp),
                    content = PlayerScreenComposableSingletons.acousticSyncContent,
                )
                // The result shows up through the subtitle state the controller updates.
                TextButton(onClick = { controller.translateSubtitleToIndonesian() }) {
                    Text("Terjemahkan", color = EnigmaColors.gold, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        // Always present; the text comes from the controller's acoustic state.
        item {
            // The status text for the acoustic sync.
            Text(state.acousticState.text, color = EnigmaColors.textMuted, style = MaterialTheme.typography.labelSmall)
        }
        item {
            // Subtitle size is a setting of its own; it is offered here too so it can be changed
            // while watching.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The current size is highlighted; a tap stores the new value through
                // onUpdatePrefs, and PlayerSubtitleText picks it up.
                listOf("sm" to "Kecil", "md" to "Sedang", "lg" to "Besar").forEach { (value, label) ->
                    TextButton(onClick = { onUpdatePrefs { copy(subSize = value) } }) {
                        Text(label, color = if (prefs.subSize == value) EnigmaColors.primary else EnigmaColors.textSecondary, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
        // The offset readout and its two step buttons.
        item {
            // The hand offset: later (+) or earlier (-), kept with the title's saved offset
            Row(verticalAlignment = Alignment.CenterVertically) {
                // the offset in effect: the one baked into the cues less the lookup offset, rounded so no "-0.0" shows
                val inEffect = ((state.subtitleBakedOffsetSec - state.subtitleSyncOffsetSec) * 10).roundToLong() / 10.0
                // The readout with an explicit sign and one decimal.
                Text("Geser subtitle ${"%+.1f".format(inEffect)} d", modifier = Modifier.weight(1f), color = Color.White, style = MaterialTheme.typography.bodyMedium)
                // Each tap moves the cues by half a second in either direction, with labels
                // "-0.5d" and "+0.5d".
                listOf(-0.5, 0.5).forEach { shift ->
                    TextButton(onClick = { controller.shiftSubtitles(shift) }) {
                        Text("%+.1fd".format(shift), color = EnigmaColors.textSecondary, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }
        }
        // The manual search row.
        item {
            // The search field and its button.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // query is remembered without a key, so edits survive recomposition but reset to
                // the title each time the sheet opens again.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.weight(1f),
                    placeholder = PlayerScreenComposableSingletons.subtitleSearchPlaceholder,
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodySmall,
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White),
                )
                // Searches with whatever is typed, which may differ from the title.
                Button(
                    onClick = { controller.searchSubtitles(query) },
                    colors = ButtonDefaults.buttonColors(containerColor = EnigmaColors.bgCardHover),
                    content = PlayerScreenComposableSingletons.subtitleSearchContent,
                )
            }
        }
        // Shown while the controller loads subtitles.
        if (state.subtitleLoading) {
            // A small spinner so it fits between the list rows.
            item { CircularProgressIndicator(Modifier.size(20.dp), color = EnigmaColors.primary, strokeWidth = 2.dp) }
        }
        // The "no subtitle" row.
        item {
            // Marked when no track is active.
            SheetOptionRow("Tanpa subtitle", null, state.activeSubtitleTrack == null) {
                // null clears the active track.
                controller.selectSubtitle(null)
                onDismiss()
            }
        }
        // A track is marked by equality with the active track, not by index.
        itemsIndexed(state.subtitleTracks) { _, track ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the badge keep its width at the end of the row.
                Box(Modifier.weight(1f)) {
                    // The source label shows under the track name.
                    SheetOptionRow(track.label, track.sourceLabel, track == state.activeSubtitleTrack) {
                        controller.selectSubtitle(track)
                        onDismiss()
                    }
                }
                // Only Indonesian tracks get the gold badge.
                if (track.isIndo) {
                    // The badge is a gold-tinted pill placed after the option row.
                    Surface(
                        modifier = Modifier.padding(start = 6.dp),
                        shape = RoundedCornerShape(12.dp),
                        color = EnigmaColors.gold.copy(alpha = 0.12f),
                        content = PlayerScreenComposableSingletons.indoBadge,
                    )
                }
            }
        }
    }
}

/**
 * One selectable row: the selected row gets a primary tint, a primary border and a check icon; the
 * others use card colours.
 */
@Composable
private fun SheetOptionRow(label: String, detail: String?, selected: Boolean, onClick: () -> Unit) {
    // The clip keeps the click ripple inside the rounded corners.
    Surface(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(9.dp)).clickable(onClick = onClick),
        shape = RoundedCornerShape(9.dp),
        color = if (selected) EnigmaColors.primary.copy(alpha = 0.22f) else EnigmaColors.bgCard,
        border = BorderStroke(1.dp, if (selected) EnigmaColors.primary else EnigmaColors.borderSubtle),
    ) {
        // The text column and the check icon share one row.
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight keeps room for the check icon.
            Column(Modifier.weight(1f)) {
                // A long label is cut with an ellipsis.
                Text(label, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
                // A null or blank detail draws no second line.
                if (!detail.isNullOrBlank()) {
                    // A muted second line for the detail.
                    Text(detail, color = EnigmaColors.textMuted, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                }
            }
            // Only the selected row shows the check icon.
            if (selected) Icon(Icons.Rounded.Check, contentDescription = null, tint = EnigmaColors.primary)
        }
    }
}

/** Milliseconds as m:ss, or h:mm:ss from one hour on; 754000 gives "12:34". */
private fun formatPlayerTime(ms: Long): String {
    // Negative inputs show as 0:00; the remainder below a full second is dropped.
    val total = (ms / 1000).coerceAtLeast(0)
    // 3725000 ms gives total 3725 and h = 1.
    val h = total / 3600
    // m = (3725 % 3600) / 60 = 2.
    val m = (total % 3600) / 60
    // s = 5, so the result is "1:02:05".
    val s = total % 60
    // Hours stay unpadded and minutes are padded only when hours show, so 65 s reads "1:05".
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}
