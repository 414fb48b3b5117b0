/*
 * Single activity that hosts the Compose UI and handles picture-in-picture for the player. It
 * reads player state from the view model's playerController to decide when to pause, when to enter
 * PiP and which aspect ratio to request. It also copies the current PiP mode into Compose state
 * that is passed to EnigmaRootScreen. The root screen receives callbacks to enter PiP or refresh
 * its parameters, and both rebuild the params from the current player state.
 */
package com.dorlalor.cinema

import android.app.PictureInPictureParams
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dorlalor.cinema.ui.EnigmaViewModel
import com.dorlalor.cinema.ui.theme.EnigmaTheme
import kotlin.math.roundToInt

class MainActivity : ComponentActivity() {

    private val viewModel: EnigmaViewModel by viewModels()
    /**
     * This is Compose state, so setting it in onPictureInPictureModeChanged recomposes
     * EnigmaRootScreen with the new mode.
     */
    private var isInPipMode by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Аппаратное ускорение окна везде, кроме проблемных эмуляторов
        if (!EnigmaApp.isBrokenApi28Emu) {
            // The window flags and edge-to-edge setup are applied before super.onCreate and
            // setContent.
            window.setFlags(
                android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            )
        }

        // Enable immersive edge-to-edge drawing with dark transparent bars
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
        )
        super.onCreate(savedInstanceState)
        setContent {
            EnigmaTheme {
                EnigmaRootScreen(
                    model = viewModel,
                    compact = isInPipMode,
                    onPipRequest = { enterPipIfPossible() },
                    onSyncPipParams = { updatePipParams() },
                )
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // Playback continues when the activity is stopped while in PiP; any other stop pauses it.
        if (isInPictureInPictureMode) return
        viewModel.playerController.pausePlayback()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val state = viewModel.playerController.state.value
        // Leaving the app, for example with Home, enters PiP only when a video is open and
        // actually playing.
        if (state.isOpen && state.isPlaying) {
            enterPipIfPossible()
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        this.isInPipMode = isInPictureInPictureMode
    }

    /**
     * Строит PictureInPictureParams. На API 31+ ещё и включает autoEnterEnabled,
     * пока видео открыто и играет.
     */
    private fun buildPipParams(): PictureInPictureParams? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return null
        val state = viewModel.playerController.state.value
        // Zero or negative dimensions fall back to 16:9.
        val w = if (state.videoWidth > 0) state.videoWidth else 16
        val h = if (state.videoHeight > 0) state.videoHeight else 9
        val safeW: Int
        val safeH: Int
        // Dividing by the greatest common divisor keeps the Rational small: 1920×1080 has divisor
        // 120 and becomes 16:9.
        val commonDivisor = gcd(w, h).coerceAtLeast(1)
        safeW = (w / commonDivisor).coerceAtLeast(1)
        safeH = (h / commonDivisor).coerceAtLeast(1)
        
        val aspect = safeW.toFloat() / safeH.toFloat()
        
        // Допустимый диапазон PiP: от 1/2.39 до 2.39
        val pipRatio = if (aspect in 0.41841003f..2.39f) {
            Rational(safeW, safeH)
        } else {
            // Out-of-range ratios are clamped and expressed in thousandths: 3840×1080 reduces to
            // 32:9 (about 3.56) and becomes 2390/1000, while 1080×3840 gives 9:32 (0.28) and
            // becomes 418/1000.
            val clampedAspect = aspect.coerceIn(0.41841003f, 2.39f)
            Rational((clampedAspect * 1000f).roundToInt(), 1000)
        }

        val builder = PictureInPictureParams.Builder().setAspectRatio(pipRatio)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Auto-enter и seamless resize доступны только с API 31.
            builder.setAutoEnterEnabled(state.isOpen && state.isPlaying)
            builder.setSeamlessResizeEnabled(true)
        }
        return builder.build()
    }

    private fun updatePipParams() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            buildPipParams()?.let { 
                // Any exception from the platform call is discarded.
                runCatching { setPictureInPictureParams(it) } 
            }
        }
    }

    private fun enterPipIfPossible() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            buildPipParams()?.let { 
                // Any exception from entering PiP is discarded, so the activity simply stays as it
                // is.
                runCatching { enterPictureInPictureMode(it) } 
            }
        }
    }

    /**
     * Euclid's algorithm on absolute values: for 1920 and 1080 the remainders are 840, 240, 120
     * and 0, giving 120; when both inputs are 0 it returns 1 so callers never divide by zero.
     */
    private fun gcd(a: Int, b: Int): Int {
        var first = kotlin.math.abs(a)
        var second = kotlin.math.abs(b)
        while (second != 0) {
            val t = first % second
            first = second
            second = t
        }
        return if (first == 0) 1 else first
    }
}
