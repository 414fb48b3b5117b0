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
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorlalor.cinema.ui.MainNavTab
import com.dorlalor.cinema.ui.components.EnigmaDesktopNavHeader
import com.dorlalor.cinema.ui.screens.DetailScreen
import com.dorlalor.cinema.ui.screens.ExploreScreen
import com.dorlalor.cinema.ui.screens.HomeScreen
import com.dorlalor.cinema.ui.screens.LibraryScreen
import com.dorlalor.cinema.ui.screens.PlayerScreen
import com.dorlalor.cinema.ui.screens.SearchScreen
import com.dorlalor.cinema.ui.screens.SettingsScreen
import com.dorlalor.cinema.ui.theme.EnigmaColors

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
        // Dividing by the greatest common divisor keeps the Rational small: 1920×1080 has divisor
        // 120 and becomes 16:9.
        val commonDivisor = gcd(w, h).coerceAtLeast(1)
        val safeW = (w / commonDivisor).coerceAtLeast(1)
        val safeH = (h / commonDivisor).coerceAtLeast(1)
        
        val aspect = safeW.toFloat() / safeH.toFloat()
        
        // Допустимый диапазон PiP: от 1/2.39 до 2.39
        val pipRatio = if (aspect in 0.41841003f..2.39f) {
            Rational(safeW, safeH)
        } else {
            // Out-of-range ratios are clamped and expressed in thousandths: 3840×1080 reduces to
            // 32:9 (about 3.56) and becomes 2390/1000, while 1080×3840 gives 9:32 (0.28) and
            // becomes 419/1000, since 418/1000 is below 1/2.39.
            val clampedAspect = aspect.coerceIn(0.41841003f, 2.39f)
            Rational((clampedAspect * 1000f).roundToInt().coerceAtLeast(419), 1000)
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

/*
 * Builds the app's root screen from an EnigmaViewModel. It collects the model's state flows, then
 * shows exactly one of three layers in priority order: the player, the detail screen, or the
 * tabbed shell with its header, bottom bar and current tab screen. Each higher layer returns
 * early, so lower layers and their back handlers are not composed while it is showing. User
 * actions go back as callbacks to the view model, its playerController or its prefsStore. Host
 * work such as picture-in-picture is reached only through the two lambda parameters.
 */
/**
 * Root composable that chooses between player, details and tab content on every recomposition;
 * compact changes both the player's back handling and what PlayerScreen receives, and
 * onSyncPipParams is re-invoked whenever the player's open, playing or video-size state changes.
 */
@Composable
fun EnigmaRootScreen(
    model: EnigmaViewModel,
    compact: Boolean,
    onPipRequest: () -> Unit,
    onSyncPipParams: () -> Unit,
) {
    // Each flow is collected with lifecycle awareness, so collection pauses below STARTED and any
    // emission recomposes this whole function, including the branch choice below.
    val tab by model.currentTab.collectAsStateWithLifecycle()
    val home by model.homeState.collectAsStateWithLifecycle()
    val explore by model.exploreState.collectAsStateWithLifecycle()
    val search by model.searchState.collectAsStateWithLifecycle()
    val detail by model.detailState.collectAsStateWithLifecycle()
    val settings by model.settingsState.collectAsStateWithLifecycle()
    val playerUi by model.playerController.state.collectAsStateWithLifecycle()
    val prefs by model.prefs.collectAsStateWithLifecycle()
    val favorites by model.favorites.collectAsStateWithLifecycle()
    val history by model.history.collectAsStateWithLifecycle()

    val mediaId = playerUi.mediaItem?.id
    val mediaType = playerUi.mediaItem?.type
    // Keying remember on the media id and type gives a fresh unlocked state whenever the playing
    // item changes. For example, going from item A to item B drops A's lock even if the player
    // never closed.
    val isPlayerLocked = remember(mediaId, mediaType) { mutableStateOf(false) }

    // The lock state is remembered at the top level, so it survives the player closing while the
    // same media stays set. This effect clears it on close, so reopening the same item does not
    // start locked.
    LaunchedEffect(playerUi.isOpen) {
        if (!playerUi.isOpen) isPlayerLocked.value = false
    }
    // The effect restarts whenever any of the four keys changes, including its first composition,
    // so the host is re-synced after opening, pausing or a new video size.
    LaunchedEffect(
        playerUi.isOpen,
        playerUi.isPlaying,
        playerUi.videoWidth,
        playerUi.videoHeight,
    ) {
        onSyncPipParams()
    }

    if (playerUi.isOpen) {
        // When compact is true, no back handler is registered here and back presses are left to
        // other handlers. Otherwise back is consumed, but it closes the player only while it is
        // unlocked, so a locked player ignores back.
        BackHandler(enabled = !compact) {
            if (!isPlayerLocked.value) {
                model.playerController.closePlayer()
            }
        }
        // Arguments are positional, so their order must match PlayerScreen's parameters:
        // controller, UI state, prefs, compact flag, lock value, lock setter, prefs updater, PiP
        // request, close action.
        PlayerScreen(
            model.playerController,
            playerUi,
            prefs,
            compact,
            isPlayerLocked.value,
            { isPlayerLocked.value = it },
            { model.prefsStore.updatePrefs(it) },
            onPipRequest,
            { model.playerController.closePlayer() },
        )
        // Returning here keeps details, tabs and their BackHandlers out of the composition while
        // the player is open, so back cannot reach them underneath.
        return
    }

    // Details rank below the player and above the tabs. Playing from details opens the player,
    // which the branch above then takes over on the next recomposition.
    if (detail.isOpen) {
        BackHandler { model.closeDetails() }
        DetailScreen(
            detail,
            favorites,
            history,
            { model.closeDetails() },
            { model.selectDetailSeason(it) },
            { model.selectDetailBatch(it) },
            { model.toggleFavorite(it) },
            { item, season, episode, details ->
                model.playFromItem(item, season, episode, details)
            },
            { model.openDetails(it) },
        )
        // Returning early hides the scaffold and both nav bars while details are open.
        return
    }

    // On any tab except HOME, back returns to HOME. On HOME no handler is added here, so back
    // falls through to the default behaviour.
    if (tab != MainNavTab.HOME) {
        BackHandler { model.selectTab(MainNavTab.HOME) }
    }

    // Only five tabs appear in the bottom bar. When DRAKOR, SERIES, SEARCH or HISTORY is current,
    // no bottom item shows as selected, because selection is an exact match on tab.
    val bottomTabs = listOf(
        MainNavTab.HOME to ("Beranda" to Icons.Rounded.Home),
        MainNavTab.ANIME to ("Anime" to Icons.Rounded.LiveTv),
        MainNavTab.MOVIES to ("Bioskop" to Icons.Rounded.Movie),
        MainNavTab.FAVORITES to ("Daftar Saya" to Icons.Rounded.Bookmark),
        MainNavTab.SETTINGS to ("Pengaturan" to Icons.Rounded.Settings),
    )

    val screenWidthDp = LocalConfiguration.current.screenWidthDp
    // At 700 dp or wider the bottom bar is dropped and the header is always shown and centered.
    // For example, 411 dp gives the bottom bar, and 800 dp gives only the header.
    val wideScreen = screenWidthDp >= 700
    val desktopNavTabs = setOf(
        MainNavTab.HOME,
        MainNavTab.ANIME,
        MainNavTab.MOVIES,
        MainNavTab.DRAKOR,
        MainNavTab.SERIES,
    )
    // On narrow screens the header appears only on the five browsing tabs. Favorites, history,
    // search and settings then rely on the bottom bar alone.
    val showTopNavBar = wideScreen || tab in desktopNavTabs

    Scaffold(
        topBar = {
            EnigmaDesktopNavHeader(
                selected = tab,
                onSelect = model::selectTab,
                visible = showTopNavBar,
                centerInContent = wideScreen,
                onOpenSearch = { model.selectTab(MainNavTab.SEARCH) },
            )
        },
        bottomBar = {
            if (!wideScreen) {
                // The background is set on the Column so the divider row and the bar share one
                // colour with no gap.
                Column(modifier = Modifier.background(EnigmaColors.bgAlt)) {
                    HorizontalDivider(thickness = 1.dp, color = EnigmaColors.borderSubtle)
                    NavigationBar(
                        containerColor = EnigmaColors.bgAlt,
                        contentColor = Color.White,
                        tonalElevation = 0.dp,
                    ) {
                        // Each entry is a tab paired with a (label, icon) pair, which is unpacked
                        // in two steps.
                        bottomTabs.forEach { (target, labelIcon) ->
                            val (label, icon) = labelIcon
                            val selected = tab == target
                            NavigationBarItem(
                                selected = selected,
                                onClick = { model.selectTab(target) },
                                icon = { Icon(icon, contentDescription = label) },
                                label = {
                                    Text(
                                        label,
                                        fontSize = 11.sp,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = EnigmaColors.primary,
                                    selectedTextColor = Color.White,
                                    indicatorColor = EnigmaColors.primary.copy(alpha = 0.14f),
                                    unselectedIconColor = EnigmaColors.textSecondary,
                                    unselectedTextColor = EnigmaColors.textSecondary,
                                ),
                            )
                        }
                    }
                }
            }
        },
        containerColor = EnigmaColors.bg,
    ) { inner ->
        Box(modifier = Modifier.fillMaxSize().padding(inner)) {
            when (tab) {
                MainNavTab.HOME -> {
                    HomeScreen(
                        state = home,
                        favorites = favorites,
                        history = history,
                        onCategoryChange = model::setHomeCategoryFilter,
                        onTrendingFilterChange = model::setTrendingFilter,
                        onOpenDetails = { model.openDetails(it) },
                        onPlayItem = { model.playFromItem(it) },
                        onPlayHistory = model::playHistoryItem,
                        onToggleFavorite = model::toggleFavorite,
                        onExploreCategory = model::openExploreForCategory,
                        onOpenSearch = { model.selectTab(MainNavTab.SEARCH) },
                        onClearHistory = model::clearHistoryOnly,
                        onRetry = model::loadHomeCatalog,
                    )
                }
                // All four browsing tabs share one ExploreScreen. Which catalog it shows depends
                // on explore.category, not on the tab value itself.
                MainNavTab.ANIME, MainNavTab.MOVIES, MainNavTab.DRAKOR, MainNavTab.SERIES -> {
                    val cat = explore.category
                    // Any category other than drakor, anime or movie, including an unknown one,
                    // falls back to home.seriesList.
                    val catalog = when (cat) {
                        "drakor" -> home.drakorList
                        "anime" -> home.animeList
                        "movie" -> home.movieList
                        else -> home.seriesList
                    }
                    // When the explore state has no featured-new items, the carousel borrows home
                    // data. Movie uses trendingMovies, series uses trendingTv, and any other
                    // category takes at most the first 12 catalog items; for example, anime with
                    // an empty list shows the first 12 of home.animeList.
                    val carouselNew = explore.featuredNewItems.ifEmpty {
                        when (explore.category) {
                            "movie" -> home.trendingMovies
                            "series" -> home.trendingTv
                            else -> catalog.take(12)
                        }
                    }
                    // The popular carousel falls back to the whole catalog with no limit.
                    val carouselPop = explore.featuredPopItems.ifEmpty { catalog }
                    // loadExplore(true) on retry and loadExplore(false) on load-more; the flag
                    // separates a fresh load from appending the next page.
                    ExploreScreen(
                        state = explore,
                        favorites = favorites,
                        trending = carouselNew,
                        topRated = carouselPop,
                        onCategoryChange = model::openExploreForCategory,
                        onGenreChange = model::setExploreGenre,
                        onSortChange = model::setExploreSort,
                        onScheduleOffsetChange = model::switchAnimeScheduleDay,
                        onRetry = { model.loadExplore(true) },
                        onOpenDetails = { model.openDetails(it) },
                        onToggleFavorite = model::toggleFavorite,
                        onLoadMore = { model.loadExplore(false) },
                    )
                }
                MainNavTab.SEARCH -> {
                    SearchScreen(
                        state = search,
                        favorites = favorites,
                        onQueryChange = model::updateSearchQuery,
                        onSubmitNow = model::submitSearchNow,
                        onOpenItem = { model.openDetails(it) },
                        onToggleFavorite = model::toggleFavorite,
                    )
                }
                // FAVORITES and HISTORY both render LibraryScreen and differ only in
                // initialTab. Choosing segment 0 selects FAVORITES and any other segment
                // selects HISTORY, so a segment switch is a tab change that recomposes the other
                // branch.
                MainNavTab.FAVORITES -> {
                    LibraryScreen(
                        favorites = favorites,
                        history = history,
                        onOpenDetails = { model.openDetails(it) },
                        onPlayHistory = model::playHistoryItem,
                        onToggleFavorite = model::toggleFavorite,
                        onClearHistory = model::clearHistoryOnly,
                        onRemoveHistoryItem = model::removeHistoryItem,
                        initialTab = 0,
                        onTabSelected = {
                            model.selectTab(
                                if (it == 0) MainNavTab.FAVORITES else MainNavTab.HISTORY,
                            )
                        },
                    )
                }
                MainNavTab.HISTORY -> {
                    LibraryScreen(
                        favorites = favorites,
                        history = history,
                        onOpenDetails = { model.openDetails(it) },
                        onPlayHistory = model::playHistoryItem,
                        onToggleFavorite = model::toggleFavorite,
                        onClearHistory = model::clearHistoryOnly,
                        onRemoveHistoryItem = model::removeHistoryItem,
                        initialTab = 1,
                        onTabSelected = {
                            model.selectTab(
                                if (it == 0) MainNavTab.FAVORITES else MainNavTab.HISTORY,
                            )
                        },
                    )
                }
                // Settings edits go straight to prefsStore, the same path the player uses, so
                // prefs here and in the player come from one flow.
                MainNavTab.SETTINGS -> {
                    SettingsScreen(
                        prefs = prefs,
                        settingsState = settings,
                        favorites = favorites,
                        history = history,
                        onUpdatePrefs = { model.prefsStore.updatePrefs(it) },
                        onClearCache = model::clearAllCache,
                        onClearHistory = model::clearHistoryOnly,
                        onClearSubOffsets = model::clearSubSyncOffsets,
                        onResetAll = model::resetAllSettings,
                        onCheckUpdate = model::checkAppUpdate,
                    )
                }
            }
        }
    }
}
