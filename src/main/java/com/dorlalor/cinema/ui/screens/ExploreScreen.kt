/*
 * Draws the Explore tab from an ExploreUiState. The screen shows category-specific hero text, then
 * rows of genre and sort chips. Below them it shows a full-screen spinner, an empty/error message
 * with retry, or a LazyColumn. That list holds an optional air-schedule rail, two curated rails
 * and a paged grid. The screen keeps no state of its own: every tap goes out through a callback
 * (category, genre, sort, schedule day, load more, open, favorite, retry), so nothing changes
 * until the caller produces a new state. Favorites are matched by a "type_id" string key in both
 * the grid and the schedule rail, and the grid's column count comes from the screen width.
 */
package com.dorlalor.cinema.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.dorlalor.cinema.core.model.AnimeScheduleItem
import com.dorlalor.cinema.core.model.MediaItem
import com.dorlalor.cinema.core.model.ScheduleDayInfo
import com.dorlalor.cinema.ui.ExploreUiState
import com.dorlalor.cinema.ui.components.HorizontalMediaRail
import com.dorlalor.cinema.ui.components.MediaPosterCard
import com.dorlalor.cinema.ui.components.SectionHeaderRow
import com.dorlalor.cinema.ui.theme.EnigmaColors

/**
 * Stateless entry point; trending and topRated are optional, and when either is empty its rail
 * falls back to the head of state.items (see railNewItems below).
 */
@Composable
fun ExploreScreen(
    state: ExploreUiState,
    favorites: List<MediaItem>,
    trending: List<MediaItem> = emptyList(),
    topRated: List<MediaItem> = emptyList(),
    onCategoryChange: (String) -> Unit,
    onGenreChange: (String) -> Unit,
    onSortChange: (String) -> Unit,
    onScheduleOffsetChange: (Int) -> Unit = {},
    onLoadMore: () -> Unit,
    onOpenDetails: (MediaItem) -> Unit,
    onToggleFavorite: (MediaItem) -> Unit,
    onRetry: () -> Unit = {}
) {
    // Set of "type_id" keys so each grid card's favorite check is a set lookup rather than a scan
    // of favorites; the same key format is rebuilt per card below, so both must stay in sync.
    val favoriteKeys = favorites.map { "${it.type}_${it.id}" }.toSet()
    val configuration = LocalConfiguration.current
    // One column per 128dp of width, clamped to 2..6; e.g. 411dp gives 411/128 = 3, 200dp gives 1
    // which is raised to 2, and 1000dp gives 7 which is capped at 6.
    val columns = (configuration.screenWidthDp / 128).coerceIn(2, 6)

    // Any category string other than the four listed, including "series", falls to the else text,
    // so an unknown category still gets a title instead of failing.
    val heroTitle = when (state.category) {
        "movie" -> "Film Bioskop Blockbuster"
        "drakor" -> "Drama Korea & Asia"
        "anime" -> "Koleksi Anime Lengkap"
        "drachin" -> "Drama China Populer"
        else -> "Series Barat Populer" // series
    }
    // Same category mapping as heroTitle; a new category needs a branch in all four of these when
    // blocks to avoid showing series text.
    val heroDescription = when (state.category) {
        "movie" -> "Film layar lebar box office, aksi, thriller, hingga pemenang penghargaan."
        "drakor" -> "Drama Korea & Asia terhangat dengan audio asli + sinkronisasi subtitle otomatis."
        "anime" -> "Koleksi anime pilihan HD, episode terbaru, dan rilis musiman Sub Indo."
        "drachin" -> "Drama China terpopuler & terbaru dengan audio asli + sinkronisasi subtitle otomatis."
        else -> "Serial TV Barat terpopuler lintas platform dalam kualitas HD & multi-server."
    }

    // Header for the first curated rail; it is only used when that rail is shown, i.e. no genre
    // filter and popularity sort.
    val rilisBaruHeader = when (state.category) {
        "movie" -> "Film Bioskop Rilis Baru (Digital HD)"
        "drakor" -> "Drama Korea Rilis Baru & On-Going"
        "anime" -> "Anime Rilis Baru & Sedang Tayang (Ongoing / Simulcast)"
        "drachin" -> "Drama China Rilis Baru & On-Going"
        else -> "Series Barat Rilis Baru & Update Musim"
    }
    // Header for the second curated rail, under the same display condition as rilisBaruHeader.
    val populerHeader = when (state.category) {
        "movie" -> "Film Bioskop Blockbuster Terpopuler"
        "drakor" -> "Drama Korea Terpopuler & Hits"
        "anime" -> "Anime Pilihan Terpopuler Sepanjang Masa"
        "drachin" -> "Drama China Terpopuler & Hits"
        else -> "Series Barat Terpopuler & Trending"
    }

    // Pairs of sort value sent to onSortChange and its label; a chip is selected when state.sort
    // equals the first element, and the first elements double as LazyRow keys so they must stay
    // distinct.
    val sortOptions = listOf(
        "popularity.desc" to "Paling Populer",
        "release_date.desc" to "Rilis Baru",
        "vote_average.desc" to "Rating Tertinggi"
    )

    // Fixed header and chip rows sit above the content area, so they stay visible while the
    // LazyColumn below scrolls.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(EnigmaColors.bg)
    ) {
        // Beautiful explore top header block
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp)
        ) {
            Text(
                text = heroTitle,
                style = MaterialTheme.typography.headlineSmall,
                color = Color.White
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = heroDescription,
                style = MaterialTheme.typography.bodySmall,
                color = EnigmaColors.textSecondary
            )
        }

        // Elemen Genre
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The "all genres" chip is selected when state.genre is blank and clears the filter by
            // sending an empty slug.
            item {
                val selected = state.genre.isBlank()
                GenreFilterChip(
                    label = "Semua Genre",
                    selected = selected,
                    onClick = { onGenreChange("") }
                )
            }
            // Blank slugs are dropped because they would duplicate the "all genres" chip; slugs
            // are used as item keys, and LazyRow rejects duplicate keys, so genreOptions must not
            // repeat a slug.
            items(state.genreOptions.filter { it.slug.isNotBlank() }, key = { it.slug }) { option ->
                val selected = state.genre == option.slug
                GenreFilterChip(
                    label = option.name,
                    selected = selected,
                    onClick = { onGenreChange(option.slug) }
                )
            }
        }

        // Urutkan & switch DRACHIN
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The China-drama toggle only appears for the drama-style categories; tapping it while
            // drachin is selected always switches to "drakor", and from drakor or series it
            // switches to "drachin".
            if (state.category == "drakor" || state.category == "drachin" || state.category == "series") {
                item(key = "drachin_toggle") {
                    val isDrachin = state.category == "drachin"
                    GenreFilterChip(
                        label = "Drama China",
                        selected = isDrachin,
                        onClick = {
                            onCategoryChange(if (isDrachin) "drakor" else "drachin")
                        }
                    )
                }
            }

            // Sort chips follow the optional toggle in the same row, each keyed by its sort value.
            items(sortOptions, key = { it.first }) { option ->
                val selected = state.sort == option.first
                GenreFilterChip(
                    label = option.second,
                    selected = selected,
                    onClick = { onSortChange(option.first) }
                )
            }
        }
        Spacer(modifier = Modifier.height(6.dp))

        // The full-screen spinner only replaces content on a first load; once items exist, a
        // reload keeps the current list on screen.
        if (state.isLoading && state.items.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = EnigmaColors.primary)
            }
        } else if (state.items.isEmpty() && state.animeSchedule.isEmpty() && !state.isLoading) {
            // Reached only when not loading and both items and schedule are empty; it shows
            // state.error if present, otherwise a generic message, and Retry calls onRetry.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = state.error ?: "Tayangan tidak ditemukan atau gagal dimuat.",
                    style = MaterialTheme.typography.bodyLarge,
                    color = EnigmaColors.textSecondary
                )
                Spacer(modifier = Modifier.height(14.dp))
                Button(
                    onClick = onRetry,
                    colors = ButtonDefaults.buttonColors(containerColor = EnigmaColors.primary)
                ) {
                    Text("Coba Lagi")
                }
            }
        } else {
            // Rail Rilis Baru & Populer hanya ditampilkan tanpa filter genre & dengan urutan populer
            val isSortedAsPopular = state.genre.isBlank() && state.sort == "popularity.desc"
            // Curated rails exist only with no genre filter and "popularity.desc" sort; otherwise
            // both lists are empty and their items are skipped. If trending is empty the first 12
            // grid items are used, e.g. 20 items give a rail of items 0..11; if topRated is also
            // empty, both rails show those same 12.
            val railNewItems = if (isSortedAsPopular) trending.ifEmpty { state.items.take(12) } else emptyList()
            // Same rule as railNewItems, falling back to the same first 12 items when topRated is
            // empty.
            val railPopularItems = if (isSortedAsPopular) topRated.ifEmpty { state.items.take(12) } else emptyList()

            // Item dikelompokkan per baris sebanyak `columns`.
            val gridRows = state.items.chunked(columns)

            // Bottom padding of 24dp leaves room under the last grid row or the load-more control.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 0.dp, top = 6.dp, end = 0.dp, bottom = 24.dp)
            ) {
                // Jadwal Tayang (khusus Anime & Drakor)
                if (state.category == "anime" || state.category == "drakor") {
                    // The section stays while schedule data, day chips or a schedule load exist,
                    // so the day picker remains visible while a new day is loading or when a day
                    // has no entries.
                    if (state.animeSchedule.isNotEmpty() || state.scheduleDays.isNotEmpty() || state.isScheduleLoading) {
                        item(key = "schedule_section") {
                            // Inside this block the category is either anime or drakor, so the
                            // else texts always belong to anime.
                            val scheduleTitle = if (state.category == "drakor") "Jadwal Tayang Drakor (On-Air Calendar)" else "Jadwal Tayang Anime (Live Simulcast)"
                            val scheduleDesc = if (state.category == "drakor") "Episode baru Drama Korea tvN, JTBC, SBS, Disney+ & Netflix (WIB)" else "Episode baru anime Crunchyroll & AniSchedule (WIB)"
                            val scheduleEmpty = if (state.category == "drakor") "Tidak ada jadwal drama Korea pada hari ini" else "Tidak ada jadwal anime pada hari ini"

                            AnimeScheduleRail(
                                schedule = state.animeSchedule,
                                scheduleDays = state.scheduleDays,
                                scheduleOffset = state.scheduleOffset,
                                isScheduleLoading = state.isScheduleLoading,
                                onScheduleOffsetChange = onScheduleOffsetChange,
                                onOpenDetails = onOpenDetails,
                                onToggleFavorite = onToggleFavorite,
                                favorites = favorites,
                                scheduleTitle = scheduleTitle,
                                scheduleDesc = scheduleDesc,
                                scheduleEmpty = scheduleEmpty
                            )
                            Spacer(modifier = Modifier.height(14.dp))
                        }
                    }
                }

                // Skipped when filtering or sorting by something other than popularity, because
                // railNewItems is empty then.
                if (railNewItems.isNotEmpty()) {
                    item {
                        SectionHeaderRow(title = rilisBaruHeader)
                        HorizontalMediaRail(
                            items = railNewItems,
                            favorites = favorites,
                            onOpenDetails = onOpenDetails,
                            onToggleFavorite = onToggleFavorite
                        )
                        Spacer(modifier = Modifier.height(14.dp))
                    }
                }

                if (railPopularItems.isNotEmpty()) {
                    item {
                        SectionHeaderRow(title = populerHeader)
                        HorizontalMediaRail(
                            items = railPopularItems,
                            favorites = favorites,
                            onOpenDetails = onOpenDetails,
                            onToggleFavorite = onToggleFavorite
                        )
                        Spacer(modifier = Modifier.height(14.dp))
                    }
                }

                // The grid header reuses the hero title, so the grid is labelled with the active
                // category.
                item {
                    SectionHeaderRow(title = heroTitle, actionText = "Koleksi Lengkap")
                }

                // Grid
                if (state.items.isEmpty() && !state.isLoading) {
                    // Because the outer branch only got here with a non-empty schedule or while
                    // loading, this inline message appears under the schedule rail instead of
                    // replacing the whole screen.
                    item {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 24.dp, vertical = 28.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = state.error ?: "Tayangan tidak ditemukan.",
                                style = MaterialTheme.typography.bodyMedium,
                                color = EnigmaColors.textSecondary
                            )
                            Spacer(modifier = Modifier.height(10.dp))
                            Button(
                                onClick = onRetry,
                                colors = ButtonDefaults.buttonColors(containerColor = EnigmaColors.primary)
                            ) {
                                Text("Ulangi TMDB")
                            }
                        }
                    }
                }

                // Items are pre-chunked into rows of `columns`, e.g. 7 items at 3 columns give
                // rows of 3, 3 and 1. Each row's key combines its index and member keys. Appending
                // a page keeps the keys of full rows and changes only the partial last row's key.
                // The index prefix keeps keys unique even if the same item appears in two rows.
                itemsIndexed(
                    gridRows,
                    key = { rowIndex, row ->
                        "row_${rowIndex}_" + row.joinToString("_") { "${it.type}_${it.id}" }
                    }
                ) { _, row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The last row may hold fewer than `columns` cards; no filler is added.
                        row.forEach { item ->
                            val isFav = favoriteKeys.contains("${item.type}_${item.id}")

                            exploreGridCard(
                                item = item,
                                isFav = isFav,
                                onOpenDetails = onOpenDetails,
                                onToggleFavorite = onToggleFavorite
                            )
                        }
                    }
                }

                // While a page is appending, a small spinner replaces the load-more button, so it
                // cannot be tapped twice for the same page.
                if (state.isAppending) {
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(28.dp),
                                color = EnigmaColors.primary,
                                strokeWidth = 2.5.dp
                            )
                        }
                    }
                } else if (state.hasMore && state.items.isNotEmpty()) {
                    // Paging is driven only by this button, and only when the state reports more
                    // pages and at least one item is already loaded.
                    item {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 12.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            OutlinedButton(
                                onClick = onLoadMore,
                                shape = RoundedCornerShape(4.dp),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = EnigmaColors.bgCard,
                                    contentColor = Color.White
                                ),
                                border = BorderStroke(1.dp, EnigmaColors.borderSubtle)
                            ) {
                                Text("Muat halaman berikutnya")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shared pill chip used for genres, sort options, the drama toggle and schedule days; selection
 * only changes colours, and the caller decides what onClick does.
 */
@Composable
internal fun GenreFilterChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Selected chips get the gold colour at 20% alpha as background, with solid gold border and
    // text.
    val bg = if (selected) EnigmaColors.gold.copy(0.2f) else EnigmaColors.bgCard
    // The clip comes before clickable so the touch ripple is bounded by the same 16dp rounded
    // shape as the surface.
    Surface(
        modifier = Modifier
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = bg,
        border = BorderStroke(1.dp, if (selected) EnigmaColors.gold else EnigmaColors.borderSubtle)
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = if (selected) EnigmaColors.gold else EnigmaColors.textSecondary,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp)
        )
    }
}

/**
 * Schedule block with a title header, an optional day picker and a content area that is a spinner,
 * an empty message or a horizontal list. The selected day is whichever scheduleDays entry has
 * offset == scheduleOffset, and picking a day only calls onScheduleOffsetChange, so the caller
 * must reload schedule.
 */
@Composable
private fun AnimeScheduleRail(
    schedule: List<AnimeScheduleItem>,
    scheduleDays: List<ScheduleDayInfo>,
    scheduleOffset: Int,
    isScheduleLoading: Boolean,
    onScheduleOffsetChange: (Int) -> Unit,
    onOpenDetails: (MediaItem) -> Unit,
    onToggleFavorite: (MediaItem) -> Unit,
    favorites: List<MediaItem>,
    scheduleTitle: String = "Jadwal Tayang Anime (Live Simulcast)",
    scheduleDesc: String = "Episode baru anime Crunchyroll & AniSchedule (WIB)",
    scheduleEmpty: String = "Tidak ada jadwal anime pada hari ini",
    modifier: Modifier = Modifier
) {
    // Recomputed only when favorites changes, and uses the same "type_id" format as the grid.
    val favoriteKeys = remember(favorites) {
        favorites.map { "${it.type}_${it.id}" }.toSet()
    }

    // The caller's modifier is applied to the outer column, so outside sizing composes with
    // fillMaxWidth.
    Column(modifier = modifier.fillMaxWidth()) {
        // --- Header ---
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFFF2A2A))
                    )
                    Text(
                        text = scheduleTitle,
                        style = MaterialTheme.typography.titleMedium,
                        color = Color.White
                    )
                }
                Text(
                    text = scheduleDesc,
                    style = MaterialTheme.typography.bodySmall,
                    color = EnigmaColors.textSecondary
                )
            }
        }

        // --- Pemilih Hari ---
        if (scheduleDays.isNotEmpty()) {
            // Hidden entirely when no day list is supplied. Day offsets serve as item keys, so
            // each offset must be unique.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(scheduleDays, key = { it.offset }) { dayInfo ->
                    val selected = dayInfo.offset == scheduleOffset
                    // The chip shows selection only when its offset matches scheduleOffset;
                    // tapping sends that offset back up.
                    GenreFilterChip(
                        label = dayInfo.dayName,
                        selected = selected,
                        onClick = { onScheduleOffsetChange(dayInfo.offset) }
                    )
                }
            }
        }

        // --- Status Konten ---
        if (isScheduleLoading) {
            // Loading takes priority over any existing schedule, so the previous day's entries are
            // hidden while a new offset loads. The fixed 140dp height keeps the section from
            // collapsing meanwhile.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(140.dp),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = EnigmaColors.primary
                )
            }
        } else if (schedule.isEmpty()) {
            // Shown only after loading ends with no entries for the chosen day.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 18.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = scheduleEmpty,
                    style = MaterialTheme.typography.bodySmall,
                    color = EnigmaColors.textSecondary
                )
            }
        } else {
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Index, media id and episode form the key, so the same show and episode listed
                // twice still gets distinct keys.
                itemsIndexed(
                    schedule,
                    key = { index, scheduleItem -> "${index}_${scheduleItem.media.id}_${scheduleItem.episode}" }
                ) { _, scheduleItem ->
                    val isFav = favoriteKeys.contains("${scheduleItem.media.type}_${scheduleItem.media.id}")
                    animeScheduleCard(
                        item = scheduleItem,
                        isFav = isFav,
                        onOpenDetails = onOpenDetails,
                        onToggleFavorite = onToggleFavorite
                    )
                }
            }
        }
    }
}

@Composable
private fun LazyItemScope.exploreGridCard(
    item: MediaItem,
    isFav: Boolean,
    onOpenDetails: (MediaItem) -> Unit,
    onToggleFavorite: (MediaItem) -> Unit
) {
    Box(contentAlignment = Alignment.TopStart) {
        val cardWidth = 120.dp
        MediaPosterCard(
            item = item,
            isFavorite = isFav,
            onClick = remember(onOpenDetails, item) {
                { onOpenDetails(item) }
            },
            onToggleFavorite = remember(onToggleFavorite, item) {
                { onToggleFavorite(item) }
            },
            width = cardWidth
        )
    }
}

@Composable
private fun LazyItemScope.animeScheduleCard(
    item: AnimeScheduleItem,
    isFav: Boolean,
    onOpenDetails: (MediaItem) -> Unit,
    onToggleFavorite: (MediaItem) -> Unit
) {
    // The schedule card is drawn by its piece, handed this one entry and, when it is a favourite,
    // the "type_id" key the piece looks up.
    val favKeys = if (isFav) setOf("${item.media.type}_${item.media.id}") else emptySet()
    AnimeScheduleRailItem(listOf(item), favKeys, { onOpenDetails(it.media) }, { onToggleFavorite(it.media) })(this, 0)
}
