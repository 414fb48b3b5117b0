/*
 * Drives the Search and Settings tabs of a running MainActivity through Compose semantics nodes
 * and checks the effect on the EnigmaViewModel the activity holds. The search test types a query,
 * waits for a result card and opens it. The settings test first seeds history, a subtitle sync
 * offset, changed preferences, a cache file and a diagnostic log line. It then presses each
 * settings button in turn and checks that the matching piece is gone or reset.
 */
package com.dorlalor.cinema.ui.screens

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.dorlalor.cinema.EnigmaApp
import com.dorlalor.cinema.MainActivity
import com.dorlalor.cinema.StandIns
import com.dorlalor.cinema.core.model.EnigmaPrefs
import com.dorlalor.cinema.core.model.MediaItem
import com.dorlalor.cinema.ui.EnigmaViewModel
import com.dorlalor.cinema.ui.MainNavTab
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Search and Settings tabs in MainActivity as the app starts it, with the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SearchSettingsScreenTest {
    init { StandIns.use() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * ViewModelProvider on the activity returns the instance MainActivity already holds, so the
     * test reads the same state the screen shows.
     */
    private val model get() = ViewModelProvider(rule.activity)[EnigmaViewModel::class.java]

    /**
     * Polls until at least one node matches; waitUntil fails the test after 15 seconds.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(15_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** Scrolls the settings list to the node with [text] and clicks it. */
    private fun click(text: String) {
        // onNode expects exactly one scrollable list on screen; it scrolls until a node with the
        // text is composed so the click below can find it.
        rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performClick()
    }

    /** The view model's services outlive the test (see PlayerScreenTest): leave the settings at their defaults. */
    @After
    fun resetSettings() = model.prefsStore.resetAllPrefs()

    @Test
    fun typingAQueryShowsResultsFromTheCatalog() {
        rule.runOnUiThread { model.selectTab(MainNavTab.SEARCH) }
        // The only node with a set-text action is the search field.
        rule.onNode(hasSetTextAction()).performTextInput("Quiet Orchard")
        // Result cards are identified by their content description, which is the title.
        waitFor(hasContentDescription("The Quiet Orchard"))
        // Only one movie, id 9102, matches "Quiet Orchard".
        assertEquals(listOf("9102"), model.searchState.value.results.movies.map { it.id })
        rule.onNodeWithContentDescription("The Quiet Orchard").performClick()
        // Tapping the card opens the details sheet, which may happen after the click returns,
        // hence the wait.
        rule.waitUntil(15_000) { model.detailState.value.isOpen }
    }

    @Test
    fun settingsButtonsDoWhatTheirCallbacksDo() {
        val prefs = model.prefsStore
        // The cache directory of the view model's services (the JVM's first Application under Robolectric)
        val app = model.services.appContext
        // Each seed below sets up state that one of the later buttons must clear or reset.
        prefs.saveToHistory(MediaItem(id = "9102", title = "The Quiet Orchard", type = "movie"), null, null, 600L, 6000L)
        prefs.saveSubSyncOffset("movie_9102_1_1|sub", 1.5, 1.0)
        prefs.updatePrefs { copy(subSize = "sm", autoNextEp = false) }
        // A 4096-byte file under stream_cache, which the cache button is expected to delete.
        val cached = File(app.cacheDir, "stream_cache/part.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
        EnigmaApp.logDiagnostic("TEST", "settings screen log line")
        rule.runOnUiThread { model.selectTab(MainNavTab.SETTINGS) }

        click("Bersihkan Seluruh Cache Streaming & Poster")
        // Deletion is awaited rather than asserted at once; the snackbar text is checked
        // afterwards.
        rule.waitUntil(15_000) { !cached.exists() }
        waitFor(hasText("Seluruh cache dibersihkan"))
        click("Kosongkan Riwayat Tontonan")
        // History is expected to be empty as soon as the click returns.
        assertTrue(model.history.value.isEmpty())
        waitFor(hasText("Riwayat tontonan & posisi resume dikosongkan"))
        click("Reset Offset Sync Subtitle Tersimpan")
        assertEquals(0, prefs.getSavedSubSyncCount())
        click("Reset Seluruh Pengaturan ke Standar")
        // Resetting must restore every field to EnigmaPrefs() defaults, undoing the subSize and
        // autoNextEp changes seeded earlier.
        assertEquals(EnigmaPrefs(), model.prefs.value)
        // A setting's control writes through onUpdatePrefs
        click("Besar")
        // "Besar" maps to the stored value "lg".
        assertEquals("lg", model.prefs.value.subSize)

        click("Cek Pembaruan")
        waitFor(hasText("Versi baru v1.0.18 tersedia!"))
        // The download URL from the update check is kept in settingsState.
        assertEquals("https://app-updates.example/downloads/enigma-cinema-1.0.18.apk", model.settingsState.value.updateInfo?.downloadUrl)

        click("Muat Ulang")
        // Reloading the log must show the line written by logDiagnostic before the tab opened.
        waitFor(hasText("settings screen log line", substring = true))
        click("Salin Log")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard is polled because the copy may land after the click returns.
        rule.waitUntil(5_000) { clipboard.primaryClip?.getItemAt(0)?.text?.contains("settings screen log line") == true }
        click("Hapus Log")
        // Clearing the log leaves the empty-log message.
        waitFor(hasText("Belum ada log diagnostik."))
    }
}
