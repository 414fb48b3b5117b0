package com.dorlalor.cinema

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import com.dorlalor.cinema.core.model.MediaItem
import com.dorlalor.cinema.ui.EnigmaViewModel
import com.dorlalor.cinema.ui.MainNavTab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The root screen as the app starts it: MainActivity with EnigmaApp's services and the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    /**
     * Kotlin runs init blocks and property initialisers in declaration order, so the stub host
     * property is set before the rule below is created.
     */
    init { StandIns.use() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so it fetches the model again on each read. It must only be used once the rule has
     * launched the activity.
     */
    private val model get() = ViewModelProvider(rule.activity)[EnigmaViewModel::class.java]

    /**
     * Polls the merged tree for up to 15 s until any node shows the text. If none appears in time,
     * waitUntil throws and the test fails.
     */
    private fun waitForText(text: String): SemanticsNodeInteractionCollection {
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodesWithText(text)
    }

    @Test
    fun startsOnHomeWithTheCatalog() {
        // This header appears only once the home rails have loaded, so it marks the point from
        // which the state checks are meaningful.
        waitForText("Sedang Tren Sekarang")
        assertEquals(MainNavTab.HOME, model.currentTab.value)
        rule.onAllNodesWithText("Semua").onFirst().assertExists()
        waitForText("Protokol Bintang Jatuh").onFirst().assertExists()
    }

    @Test
    fun bottomBarAndHeaderSwitchTabs() {
        rule.onNodeWithText("Bioskop").performClick()
        waitForText("Film Bioskop Blockbuster")
        // The "Bioskop" tab reaches the explore screen with its category set to "movie".
        assertEquals("movie", model.exploreState.value.category)
        // The header shows on browsing tabs; its "Riwayat" tab opens the history segment.
        rule.onNodeWithText("Riwayat").performClick()
        waitForText("Riwayat Menonton")
        assertEquals(MainNavTab.HISTORY, model.currentTab.value)
        // onFirst is used because more than one node may carry the "Beranda" label.
        rule.onAllNodesWithText("Beranda").onFirst().performClick()
        rule.onNodeWithContentDescription("Cari").performClick()
        rule.waitForIdle()
        assertEquals(MainNavTab.SEARCH, model.currentTab.value)
    }

    @Test
    fun homeCategoryStripAndRailItemOpenDetails() {
        // The home list is only scrolled once loading has finished, so the later rows exist to
        // scroll to.
        rule.waitUntil(15_000) { !model.homeState.value.isLoading }
        // Scroll-to-index plus a vertical axis range selects the vertically scrolling home list,
        // not one of the horizontal rails inside it.
        rule.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToNode(hasText("Film Bioskop Terpopuler"))
        rule.onAllNodesWithContentDescription("Midnight Ledger").onFirst().performClick()
        rule.waitUntil(15_000) { model.detailState.value.details != null }
        rule.onNodeWithContentDescription("Tutup detail").assertExists()
        assertEquals("9103", model.detailState.value.sourceItem?.id)
        rule.onNodeWithContentDescription("Tutup detail").performClick()
        rule.waitForIdle()
        // The category strip (below the header's tab of the same name) filters the home rows.
        val pill = rule.onAllNodes(hasText("Drama Korea") and hasClickAction()).fetchSemanticsNodes().maxBy { it.boundsInRoot.top }
        rule.onNode(SemanticsMatcher("strip pill") { it.id == pill.id }).performClick()
        waitForText("Drama Korea Pilihan")
        assertEquals("drakor", model.homeState.value.categoryFilter)
    }

    @Test
    fun libraryShowsFavoritesAndHistory() {
        val prefs = (rule.activity.application as EnigmaApp).services.prefs
        prefs.toggleFavorite(MediaItem(id = "9102", title = "The Quiet Orchard", type = "movie"))
        // Seeds season 1, episode 3 with 600 watched seconds; the card below shows that episode as
        // "Ep 3".
        prefs.saveToHistory(MediaItem(id = "9201", title = "Harbor Lights", type = "tv"), 1, 3, watchedSeconds = 600)
        rule.onAllNodes(hasText("Daftar Saya") and hasClickAction()).onFirst().performClick()
        waitForText("Daftar Saya (1)")
        rule.onAllNodesWithText("The Quiet Orchard").onFirst().assertExists()
        // The "(1)" counts reflect the single favourite and the single history entry seeded above.
        rule.onNodeWithText("Riwayat (1)").performClick()
        waitForText("Harbor Lights")
        rule.onNodeWithText("Ep 3").assertExists()
        // "Hapus" under a history card removes that entry.
        rule.onNodeWithText("Hapus").performClick()
        rule.waitForIdle()
        assertTrue(prefs.history.value.isEmpty())
        waitForText("Belum Ada Riwayat Menonton")
    }
}
