/*
 * Holds the app's screen state as StateFlows for navigation, the home catalog, paged explore
 * lists, search, the detail sheet and settings, and fills them from coroutines in viewModelScope.
 * Data comes from the services object taken from the application. Preference-backed flows are
 * passed straight through from the store. Most loaders follow one pattern: cancel the previous
 * Job, set a loading flag, launch the fetch, then apply the result only if the state still points
 * at the same target, so late answers cannot overwrite newer ones. The init block starts the first
 * loads, the search pipeline and a one-second countdown loop; onCleared releases the player.
 */
package com.dorlalor.cinema.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorlalor.cinema.EnigmaApp
import com.dorlalor.cinema.core.ServiceLocator
import com.dorlalor.cinema.core.model.EnigmaPrefs
import com.dorlalor.cinema.core.model.HistoryItem
import com.dorlalor.cinema.core.model.MediaDetails
import com.dorlalor.cinema.core.model.MediaItem
import com.dorlalor.cinema.core.prefs.EnigmaPreferences
import com.dorlalor.cinema.data.CatalogRepository
import com.dorlalor.cinema.player.EnigmaPlayerController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update

/**
 * ViewModel utama ENIGMA.
 * Mengelola navigation state, home catalog, explore, search debounce,
 * detail sheet, favorites, history, cache, settings, airing countdown, dan update check.
 */
class EnigmaViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast requires the application to be EnigmaApp; any other Application type throws
     * ClassCastException when the ViewModel is built.
     */
    val services: ServiceLocator = (application as EnigmaApp).services
    val prefsStore: EnigmaPreferences = services.prefs
    /** Player controller bersama. */
    val playerController: EnigmaPlayerController = EnigmaPlayerController(application, services)

    /**
     * These three are the store's own flows, so writes made through prefsStore (favorite toggles,
     * history removal, resets) show up here without this class emitting anything.
     */
    val prefs: StateFlow<EnigmaPrefs> = prefsStore.prefs
    val favorites: StateFlow<List<MediaItem>> = prefsStore.favorites
    val history: StateFlow<List<HistoryItem>> = prefsStore.history

    // region Navigation State
    private val _currentTab = MutableStateFlow(MainNavTab.HOME)
    val currentTab: StateFlow<MainNavTab> = _currentTab.asStateFlow()

    /**
     * The explore list is reloaded only when the tab's category differs from the loaded one or
     * nothing is loaded yet. Reselecting DRAKOR with items present keeps the pages already
     * fetched, while switching to ANIME resets to the anime genres and page 1.
     */
    fun selectTab(tab: MainNavTab) {
        _currentTab.value = tab
        // Auto-load explore data untuk tab yang butuh category filter
        val category = when (tab) {
            MainNavTab.DRAKOR -> "drakor"
            MainNavTab.ANIME -> "anime"
            MainNavTab.MOVIES -> "movie"
            MainNavTab.SERIES -> "series"
            else -> null
        }
        if (category != null && (_exploreState.value.category != category || _exploreState.value.items.isEmpty())) {
            setExploreCategory(category)
        }
        if (tab == MainNavTab.SETTINGS) {
            refreshCacheSize()
        }
    }

    /** Buka explore untuk kategori beserta tab navigasinya. */
    fun openExploreForCategory(cat: String) {
        // Any unknown value falls back to "series". "drachin" keeps its own category but shares
        // the SERIES tab, and it gets the TV genre list.
        val category = when (cat) {
            "drakor" -> "drakor"
            "anime" -> "anime"
            "movie" -> "movie"
            "drachin" -> "drachin"
            else -> "series"
        }
        val tab = when (category) {
            "drakor" -> MainNavTab.DRAKOR
            "anime" -> MainNavTab.ANIME
            "movie" -> MainNavTab.MOVIES
            "drachin" -> MainNavTab.SERIES
            else -> MainNavTab.SERIES
        }
        // The whole state is replaced rather than copied, so items, paging and schedule fields
        // return to ExploreUiState defaults.
        _exploreState.update {
            ExploreUiState(
                category = category,
                genre = "",
                sort = "popularity.desc",
                genreOptions = if (category == "anime") CatalogRepository.GENRES_ANIME
                      else if (category == "movie") CatalogRepository.GENRES_MOVIE
                      else CatalogRepository.GENRES_TV
            )
        }
        // The tab is set directly instead of through selectTab, so selectTab's category check
        // cannot start a second reload next to the one below.
        _currentTab.value = tab
        loadExplore(reset = true)
    }
    // endregion

    // region Home State
    internal val _homeState = MutableStateFlow(HomeUiState())
    val homeState: StateFlow<HomeUiState> = _homeState.asStateFlow()

    fun loadHomeCatalog() {
        viewModelScope.launch {
            _homeState.update { it.copy(isLoading = true, error = null) }
            try {
                // coroutineScope waits for every child the helper launches, and a failure in any
                // of them surfaces in the catch below. This block sets isLoading back to false
                // only on failure.
                coroutineScope { loadHomeCatalogBody(this) }
            } catch (e: Exception) {
                // When the exception has no localized message, the text "Periksa koneksi" is shown
                // instead.
                _homeState.update { it.copy(isLoading = false, error = "Gagal memuat katalog (${e.localizedMessage ?: "Periksa koneksi"})") }
            }
        }
    }

    /**
     * Both filters only change state fields and do not trigger a network load.
     */
    fun setHomeCategoryFilter(cat: String) { _homeState.update { it.copy(categoryFilter = cat) } }
    fun setTrendingFilter(filter: String) { _homeState.update { it.copy(trendingFilter = filter) } }
    // endregion

    // region Explore State
    internal val _exploreState = MutableStateFlow(ExploreUiState())
    val exploreState: StateFlow<ExploreUiState> = _exploreState.asStateFlow()
    /**
     * Tracks the latest explore load so that a reset can cancel a page that is still in flight.
     */
    private var exploreJob: Job? = null

    /**
     * Same reset as openExploreForCategory but leaves the current tab alone; callers such as
     * selectTab set the tab themselves.
     */
    fun setExploreCategory(cat: String) {
        _exploreState.update {
            ExploreUiState(
                category = cat,
                genre = "",
                sort = "popularity.desc",
                genreOptions = if (cat == "anime") CatalogRepository.GENRES_ANIME
                      else if (cat == "movie") CatalogRepository.GENRES_MOVIE
                      else CatalogRepository.GENRES_TV
            )
        }
        loadExplore(reset = true)
    }

    fun setExploreGenre(slug: String) {
        _exploreState.update { it.copy(genre = slug) }
        loadExplore(reset = true)
    }

    fun setExploreSort(sort: String) {
        _exploreState.update { it.copy(sort = sort) }
        loadExplore(reset = true)
    }

    /**
     * A reset cancels the running job and starts again from page 1. An append returns early while
     * any load is running or when hasMore is false, which is what keeps two appends from
     * overlapping without a cancel.
     */
    fun loadExplore(reset: Boolean) {
        // The snapshot is taken before the loading flags change, so the filters and the page
        // number below come from the state as the caller left it.
        val st = _exploreState.value
        if (reset) {
            exploreJob?.cancel()
            _exploreState.update { it.copy(items = emptyList(), page = 1, isLoading = true, hasMore = true, isAppending = false) }
        } else {
            if (st.isLoading || st.isAppending || !st.hasMore) return
            _exploreState.update { it.copy(isAppending = true) }
        }

        val targetCat = st.category
        val targetGenre = st.genre
        val targetSort = st.sort
        // With st.page = 3, an append requests page 4 and a reset requests page 1.
        val nextPage = if (reset) 1 else st.page + 1

        exploreJob = viewModelScope.launch {
            // The captured filters are passed in, so the helper can tell whether the state has
            // since moved to another category, genre or sort.
            loadExplorePage(reset, targetGenre, targetSort, targetCat, nextPage)
        }
    }

    /** Jadwal anime & drakor per hari (offset dari hari ini). */
    fun switchAnimeScheduleDay(offset: Int) {
        // The category is captured before launching, so the result is applied only if the user has
        // not switched category in the meantime.
        val targetCat = _exploreState.value.category
        scheduleJob?.cancel()
        scheduleJob = viewModelScope.launch {
            _exploreState.update { it.copy(isScheduleLoading = true, scheduleOffset = offset) }
            // The loader returns a pair: first the list of days, second the schedule. Any failure
            // becomes null, which keeps the previous schedule and days but still clears the
            // loading flag.
            val loadResult = runCatching {
                if (targetCat == "drakor") {
                    services.catalog.getDrakorSchedule(offset)
                } else {
                    services.catalog.getAnimeSchedule(offset)
                }
            }.getOrNull()
            _exploreState.update {
                if (it.category == targetCat) {
                    it.copy(
                        animeSchedule = loadResult?.second ?: it.animeSchedule,
                        isScheduleLoading = false,
                        scheduleDays = loadResult?.first?.takeIf { days -> days.isNotEmpty() } ?: it.scheduleDays,
                        scheduleOffset = offset,
                    )
                } else {
                    it
                }
            }
        }
    }

    private var scheduleJob: Job? = null
    // endregion

    // region Search
    internal val _searchState = MutableStateFlow(SearchUiState())
    val searchState: StateFlow<SearchUiState> = _searchState.asStateFlow()

    /**
     * A StateFlow drops a value equal to the current one. The shared flow lets the same query be
     * submitted again, and its four extra buffer slots let tryEmit succeed without suspending
     * while a search is running.
     */
    private val searchQueryFlow = MutableStateFlow("")
    private val immediateSearchFlow = MutableSharedFlow<String>(extraBufferCapacity = 4)

    /** Update search query with 280ms debounce. */
    fun updateSearchQuery(q: String) {
        _searchState.update { it.copy(query = q) }
        // Only a value that stays unchanged for 280 ms passes the debounce in init and reaches the
        // search.
        searchQueryFlow.value = q
    }

    /** Submit query immediately (Enter/submit flow, bypasses 280ms debounce). */
    fun submitSearchNow(q: String) {
        _searchState.update { it.copy(query = q) }
        // The last immediate query and its time are kept in internal fields, reachable from the
        // helpers that receive this ViewModel.
        lastImmediateSearchQ = q
        lastImmediateSearchAt = System.currentTimeMillis()
        // The debounced flow is also set so that it stays in step with the text field.
        searchQueryFlow.value = q
        immediateSearchFlow.tryEmit(q)
    }

    internal var lastImmediateSearchQ: String = ""
    internal var lastImmediateSearchAt: Long = 0L
    // endregion

    // region Detail Modal State
    private val _detailState = MutableStateFlow(DetailUiState())
    val detailState: StateFlow<DetailUiState> = _detailState.asStateFlow()
    private var detailJob: Job? = null

    fun openDetails(item: MediaItem, season: Int = 1) {
        // Movies always open on season 1, and other types clamp to at least 1: season 0 or -2
        // becomes 1. When a later season is requested, the season chain is skipped.
        val highlightSeason = if (item.type == "movie") 1 else season.coerceAtLeast(1)
        detailJob?.cancel()
        // The state is replaced outright, so details from the previous item and its batch index
        // never show under the new item. The favorite flag is read synchronously from the store.
        _detailState.update {
            DetailUiState(
                isOpen = true,
                isLoading = true,
                sourceItem = item,
                details = null,
                selectedSeason = highlightSeason,
                selectedBatchIndex = 0,
                isFavorite = prefsStore.isFavorite(item.id, item.type),
            )
        }
        detailJob = viewModelScope.launch {
            val loadedDetails = runCatching {
                services.catalog.getDetails(
                    type = item.type,
                    id = item.id,
                    season = highlightSeason,
                    source = item.source,
                    hintMediaType = item.tmdbMediaType,
                    skipSeasonChain = season > 1,
                )
            }.getOrNull()
            // A cancelled load (another item or season took over) leaves the state to the new one.
            ensureActive()
            // A result is dropped if the sheet was closed or now shows another id or type. The
            // selected season then follows the season the loaded details report.
            _detailState.update { state ->
                if (state.sourceItem?.id == item.id && state.sourceItem?.type == item.type && state.isOpen) {
                    state.copy(isLoading = false, details = loadedDetails, selectedSeason = loadedDetails?.currentSeason ?: state.selectedSeason)
                } else {
                    state
                }
            }
        }
    }

    /** Season switching: reset batch, then fetch details for newly selected season */
    fun selectDetailSeason(seasonNum: Int) {
        // Does nothing when no item is open.
        val base = _detailState.value.sourceItem ?: return
        detailJob?.cancel()
        // The batch index is reset because batch tabs belong to the season being left.
        _detailState.update { it.copy(selectedSeason = seasonNum, isLoading = true, selectedBatchIndex = 0) }
        detailJob = viewModelScope.launch {
            val loadedDetails = runCatching {
                services.catalog.getDetails(
                    type = base.type,
                    id = base.id,
                    season = seasonNum,
                    source = base.source,
                    hintMediaType = base.tmdbMediaType,
                    skipSeasonChain = true,
                )
            }.getOrNull()
            ensureActive()
            _detailState.update { state ->
                if (state.sourceItem?.id == base.id && state.sourceItem?.type == base.type && state.isOpen) {
                    // Unlike openDetails, the season chosen by the user is kept rather than taken
                    // from the loaded details.
                    state.copy(isLoading = false, details = loadedDetails)
                } else {
                    state
                }
            }
        }
    }

    /** Switch batch tab tanpa reload API. */
    fun selectDetailBatch(batchIndex: Int) {
        _detailState.update { it.copy(selectedBatchIndex = batchIndex) }
    }

    fun closeDetails() {
        detailJob?.cancel()
        // Replacing the state clears the item, its details and any countdown label.
        _detailState.update { DetailUiState(isOpen = false) }
    }

    /** Toggle favorite + live sync ke state detail (star fill instan). */
    fun toggleFavorite(item: MediaItem): Boolean {
        // The store returns the new favorite state. The detail star is updated only when that same
        // item is open in the sheet.
        val liked = prefsStore.toggleFavorite(item)
        val st = _detailState.value
        if (st.isOpen && st.sourceItem?.id == item.id && st.sourceItem?.type == item.type) {
            _detailState.update { it.copy(isFavorite = liked) }
        }
        return liked
    }
    // endregion

    // region Player + History
    /** Open player untuk item, season dan episode. */
    fun playFromItem(item: MediaItem, season: Int = 1, episode: Int = 1, details: MediaDetails? = null) {
        // Details already known: open the player with them
        if (details != null) {
            // Known details go straight to the player, and no fetch is made.
            playerController.openMedia(item, season, episode, details)
            return
        }
        // Open player immediately without details
        playerController.openMedia(item, season, episode, null)

        // For non-movies, fetch details in background and attach them to the player
        if (item.type != "movie") {
            // Movies skip the background fetch. For other types, a failed fetch is ignored and
            // playback continues without details.
            viewModelScope.launch {
                val loaded = runCatching {
                    services.catalog.getDetails(
                        type = item.type,
                        id = item.id,
                        season = season,
                        source = item.source,
                        hintMediaType = item.tmdbMediaType,
                    )
                }.getOrNull()
                if (loaded != null) {
                    playerController.attachMediaDetails(loaded)
                    // Also update detail state if it shows the same item
                    _detailState.update { state ->
                        if (state.sourceItem?.id == item.id && state.sourceItem?.type == item.type) {
                            // This check does not require the sheet to be open; any state still
                            // holding the same id and type receives the details.
                            state.copy(details = loaded)
                        } else state
                    }
                }
            }
        }
    }

    /** Putar item dari riwayat. */
    fun playHistoryItem(h: HistoryItem) {
        val item = h.toMediaItem()
        // Missing season or episode values start playback at 1.
        playFromItem(item, h.season ?: 1, h.episode ?: 1)
    }

    /** Remove satu item riwayat. */
    fun removeHistoryItem(h: HistoryItem) {
        prefsStore.removeHistoryItem(h.id, h.type)
    }
    // endregion

    // region Settings State
    private val _settingsState = MutableStateFlow(SettingsUiState())
    val settingsState: StateFlow<SettingsUiState> = _settingsState.asStateFlow()

    fun refreshCacheSize() {
        viewModelScope.launch {
            // The cache is measured on the IO dispatcher, and the state is then updated back on
            // viewModelScope's main dispatcher.
            val (label, subSyncCount) = withContext(Dispatchers.IO) { readCacheSizeAndSubSyncCount() }
            _settingsState.update { it.copy(cacheSizeMb = label, savedSubSyncCount = subSyncCount) }
        }
    }

    fun clearAllCache() {
        viewModelScope.launch {
            val (label, subSyncCount) = withContext(Dispatchers.IO) { ClearAllCacheAction(this@EnigmaViewModel)(this) }
            _settingsState.update { it.copy(cacheSizeMb = label, savedSubSyncCount = subSyncCount) }
            showSettingsToast("Seluruh cache dibersihkan")
        }
    }

    fun clearHistoryOnly() {
        // Runs on the calling thread, with no coroutine.
        prefsStore.clearAllHistory()
        showSettingsToast("Riwayat tontonan & posisi resume dikosongkan")
    }

    fun clearSubSyncOffsets() {
        prefsStore.resetAllSubSyncs()
        refreshCacheSize()
        showSettingsToast("Seluruh offset sync subtitle tersimpan telah direset")
    }

    fun resetAllSettings() {
        prefsStore.resetAllPrefs()
        showSettingsToast("Pengaturan dikembalikan ke standar ENIGMA")
    }

    /** Check update lewat update checker. */
    fun checkAppUpdate() {
        viewModelScope.launch {
            _settingsState.update { it.copy(isCheckingUpdate = true) }
            // The checker's message is shown as the toast whether or not an update was found.
            val update = services.updateChecker.checkForUpdates()
            _settingsState.update { it.copy(isCheckingUpdate = false, updateInfo = update) }
            showSettingsToast(update.message)
        }
    }

    /**
     * The previous toast job is cancelled so that a new message gets its full 2.8 s. Without this,
     * toast A at t=0 followed by toast B at t=2 s would have B cleared by A's timer at t=2.8 s.
     */
    private fun showSettingsToast(msg: String) {
        toastJob?.cancel()
        toastJob = viewModelScope.launch {
            _settingsState.update { it.copy(feedbackToast = msg) }
            delay(2800L)
            _settingsState.update { it.copy(feedbackToast = null) }
        }
    }
    private var toastJob: Job? = null
    // endregion

    init {
        // Kotlin runs property initializers and init blocks in declaration order. Every state
        // field and job sits above this block, so they exist before these calls use them.
        loadHomeCatalog()
        loadExplore(reset = true)
        refreshCacheSize()
        viewModelScope.launch {
            // collectLatest cancels a search that is still running when a newer query arrives.
            // Debounced queries pass the filter and distinctUntilChanged first, while immediate
            // ones skip both, so pressing Enter re-runs even an unchanged query.
            merge(
                SearchQueryFilterFlow(searchQueryFlow
                    .debounce(280L), this@EnigmaViewModel)
                    .distinctUntilChanged(),
                immediateSearchFlow,
            ).collectLatest { q ->
                SearchQueryHandler(this@EnigmaViewModel, this)(q)
            }
        }
        // Airing countdown: update every second while the detail sheet is open
        viewModelScope.launch {
            // The loop runs until viewModelScope is cancelled. It ticks even while the sheet is
            // closed, but writes state only when a label must change.
            while (true) {
                delay(1000L)
                val cur = _detailState.value
                if (cur.isOpen && cur.details?.nextAiring != null) {
                    // A null label becomes an empty one.
                    val countdownLabel = getAiringCountdownLabel(cur.details!!)
                    _detailState.update { it.copy(airingCountdownLabel = countdownLabel ?: "") }
                } else if (cur.isOpen && cur.airingCountdownLabel.isNotBlank()) {
                    _detailState.update { it.copy(airingCountdownLabel = "") }
                }
            }
        }
    }

    private fun getAiringCountdownLabel(details: MediaDetails): String? {
        val airing = details.nextAiring ?: return null
        // airingAtSec is compared in seconds, so the millisecond clock is divided by 1000.
        val now = System.currentTimeMillis() / 1000L
        val diff = airing.airingAtSec - now
        // Zero or negative seconds left means the episode has already aired.
        if (diff <= 0) return "Episode ${airing.episode} sudah tayang • LiveChart & AnimeSchedule"
        return buildString {
            append("Ep ${airing.episode} tayang dalam ")
            // For diff = 90061 (86400 + 3600 + 60 + 1), d, h, m and s are each 1, giving "Ep N
            // tayang dalam 1h 1j 1m 1d • …". When d is 0, the day part is left out.
            val d = diff / 86400
            val h = (diff % 86400) / 3600
            val m = (diff % 3600) / 60
            val s = diff % 60
            if (d > 0) append("${d}h ")
            append("${h}j ${m}m ${s}d • LiveChart & AnimeSchedule")
        }
    }

    override fun onCleared() {
        // The player is released here because the framework cancels viewModelScope, and with it
        // the search and countdown loops, but not the controller.
        playerController.release()
        super.onCleared()
    }
}
