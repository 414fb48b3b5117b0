package com.dorlalor.cinema

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * The start (README): the stand-ins of stubs/ on this machine, the app's setting pointed at them,
 * and MainActivity launched in Robolectric with the manifest's EnigmaApp. It prints the texts of
 * the first screen, writes a screenshot where Robolectric's native graphics load, and stops.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityStart {
    init { StandIns.use() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.children.flatMap { texts(it) }

    @Test
    fun start() {
        var last = -1
        var stable = 0
        // waits until the first screen's texts stop changing (the rails filled from the stand-ins)
        rule.waitUntil(60_000) {
            val n = texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).size
            stable = if (n == last) stable + 1 else 0
            last = n
            stable >= 20
        }
        println("=== MainActivity's first screen ===")
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println(it) }
        val png = File("target/start-screen.png").absoluteFile
        runCatching {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // Robolectric draws the window and moves SystemClock only when asked, and Coil fades a
            // loaded poster in from its first draw, timed on SystemClock.uptimeMillis: a second of
            // drawn frames, else the posters stay at alpha 0 in the screenshot.
            repeat(20) {
                Thread.sleep(50)
                ShadowSystemClock.advanceBy(Duration.ofMillis(50))
                rule.runOnIdle { view.draw(Canvas(bitmap)) }
            }
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: $png")
        }.onFailure { println("no screenshot (native graphics not loaded here): $it") }
    }
}
