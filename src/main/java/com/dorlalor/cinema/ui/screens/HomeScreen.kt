/*
 * Renders the home catalogue as one vertically scrolling list built from HomeUiState plus the
 * favorites and history lists passed in. Every user action goes out through a callback, so the
 * screen keeps no state of its own. The list builder first checks for a loading skeleton or an
 * error panel and stops there if either applies. Otherwise it adds a billboard carousel and a
 * continue-watching row, both filtered by the selected category. With the "all" category it then
 * adds trending (with its own chip filter), top 10, one rail per category and the favorites rail;
 * any other category shows only that category's list, split into rails of twelve.
 */
package com.dorlalor.cinema.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorlalor.cinema.core.model.HistoryItem
import com.dorlalor.cinema.core.model.MediaItem
import com.dorlalor.cinema.ui.HomeUiState
import com.dorlalor.cinema.ui.components.CategoryPillStrip
import com.dorlalor.cinema.ui.components.HeroBillboardPager
import com.dorlalor.cinema.ui.components.HomeHeroLoadingSkeleton
import com.dorlalor.cinema.ui.components.HorizontalMediaRail
import com.dorlalor.cinema.ui.components.MediaPosterCard
import com.dorlalor.cinema.ui.components.SectionHeaderRow
import com.dorlalor.cinema.ui.components.Top10MediaRail
import com.dorlalor.cinema.ui.theme.EnigmaColors

/**
 * Stateless and recomposed whenever state, favorites or history change; every derived list below
 * is recomputed on each recomposition rather than remembered.
 */
@Composable
fun HomeScreen(
    state: HomeUiState,
    favorites: List<MediaItem>,
    history: List<HistoryItem>,
    onCategoryChange: (String) -> Unit,
    onTrendingFilterChange: (String) -> Unit,
    onOpenDetails: (MediaItem) -> Unit,
    onPlayItem: (MediaItem) -> Unit,
    onPlayHistory: (HistoryItem) -> Unit,
    onToggleFavorite: (MediaItem) -> Unit,
    onExploreCategory: (String) -> Unit,
    onOpenSearch: () -> Unit,
    onClearHistory: () -> Unit,
    onRetry: () -> Unit,
) {
    val categoriesTabs = listOf(
        "all" to "Semua",
        "anime" to "Anime",
        "movie" to "Film Bioskop",
        "drakor" to "Drama Korea",
        "tv" to "Series Barat"
    )

    // Keys join type and id so items of different types that share an id stay distinct, for
    // example type "movie" and id 42 give "movie_42"; the set makes each favorite check in the
    // carousel and history cards a lookup instead of a scan.
    val favoriteKeySet = favorites.map { "${it.type}_${it.id}" }.toSet()

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(EnigmaColors.bg),
        contentPadding = PaddingValues(bottom = 28.dp)
    ) {
        // The skeleton appears only while nothing has been shown yet; once heroItems exist, a
        // reload keeps the current content on screen, and return@LazyColumn stops adding further
        // items.
        if (state.isLoading && state.heroItems.isEmpty()) {
            item { HomeHeroLoadingSkeleton() }
            return@LazyColumn
        }

        // Only applies when there are no hero items, and then either when an error message is
        // present or when loading has finished with both anime and movie lists empty; drakor and
        // series lists are not consulted here.
        if ((!state.error.isNullOrBlank() || (!state.isLoading && state.animeList.isEmpty() && state.movieList.isEmpty())) && state.heroItems.isEmpty()) {
            item {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // A null or blank error falls back to the generic message, which covers the
                    // finished-but-empty case from the condition above.
                    Text(state.error?.takeIf { it.isNotBlank() } ?: "Katalog belum berhasil dimuat.", color = EnigmaColors.textSecondary, style = MaterialTheme.typography.bodyLarge)
                    Spacer(modifier = Modifier.height(14.dp))
                    Button(
                        onClick = onRetry,
                        colors = ButtonDefaults.buttonColors(containerColor = EnigmaColors.primary)
                    ) {
                        Text("Coba lagi")
                    }
                }
            }
            return@LazyColumn
        }

        // Item 0: category strip; the chosen category filters the carousel, history and rails.
        item {
            CategoryPillStrip(categoriesTabs, state.categoryFilter, onCategoryChange)
            Spacer(modifier = Modifier.height(10.dp))
        }

        // Item 1: Carousel Billboard (Dinamis ter-filter)
        val activeCarouselList = when(state.categoryFilter) {
            "anime" -> state.animeList.filter { it.backdrop.isNotBlank() }.ifEmpty { state.animeList }.take(5)
            "movie" -> state.movieList.filter { it.backdrop.isNotBlank() }.ifEmpty { state.movieList }.take(5)
            "drakor" -> state.drakorList.filter { it.backdrop.isNotBlank() }.ifEmpty { state.drakorList }.take(5)
            "tv" -> state.seriesList.filter { it.backdrop.isNotBlank() }.ifEmpty { state.seriesList }.take(5)
            else -> state.heroItems
        }

        // For a specific category the carousel keeps items with a non-blank backdrop, falls back
        // to the whole list when none have one, and caps the result at five. For example, 8 anime
        // with 3 backdrops give those 3, and 8 anime with none give the first 5. "all" or any
        // other value uses heroItems as they are.
        if (activeCarouselList.isNotEmpty()) {
            item {
                // The pager receives a predicate over the shared key set rather than the favorites
                // list, so it uses the same type_id rule as the rest of the screen.
                HeroBillboardPager(
                    heroItems = activeCarouselList,
                    isFavorite = { favoriteKeySet.contains("${it.type}_${it.id}") },
                    onPlay = onPlayItem,
                    onOpenDetails = onOpenDetails,
                    onToggleFavorite = onToggleFavorite
                )
                // The spacer sits inside the same item, so it disappears together with the
                // carousel when the list is empty.
                Spacer(modifier = Modifier.height(14.dp))
            }
        }

        // Item 2: Lanjutkan Menonton (History)
        val activeHistoryList = if (state.categoryFilter == "all") {
            history
        } else {
            // History type "series" also counts under the "tv" category, so filter "tv" keeps
            // entries of type "tv" and "series", while "anime" keeps only "anime" entries.
            history.filter { it.type == state.categoryFilter || (state.categoryFilter == "tv" && it.type == "series") }
        }
        // When the filtered history is empty, the whole row is omitted, including its header with
        // the clear-history action.
        if (activeHistoryList.isNotEmpty()) {
            item {
                SectionHeaderRow(
                    title = "Lanjutkan Menonton",
                    actionText = "Hapus Riwayat",
                    onActionClick = onClearHistory
                )
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The index is part of the key, so two history entries with the same type and
                    // id still get distinct keys; Compose lazy lists reject duplicate keys.
                    items(
                        count = activeHistoryList.size,
                        key = { index ->
                            val keyItem = activeHistoryList[index]
                            "${index}_hist_${keyItem.type}_${keyItem.id}"
                        }
                    ) { index ->
                        val historyItem = activeHistoryList[index]
                        // The card needs a MediaItem, but play goes through onPlayHistory with the
                        // original entry, and the favorite check uses the history entry's own type
                        // and id.
                        val mediaItem = historyItem.toMediaItem()
                        // "Ep N" replaces the subtitle only for non-movie entries that carry an
                        // episode; progress is passed through unchanged for the card's progress
                        // display.
                        MediaPosterCard(
                            item = mediaItem,
                            isFavorite = favoriteKeySet.contains("${historyItem.type}_${historyItem.id}"),
                            onClick = { onPlayHistory(historyItem) },
                            onToggleFavorite = { onToggleFavorite(mediaItem) },
                            subtitle = if (historyItem.type != "movie" && historyItem.episode != null) "Ep ${historyItem.episode}" else null,
                            progress = historyItem.progress
                        )
                    }
                }
                Spacer(modifier = Modifier.height(18.dp))
            }
        }

        // Only the "all" category shows the full set of sections; any other value goes to the
        // single-category branch below.
        if (state.categoryFilter == "all") {
            // Trending row with its own all / movie / tv filter chips
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the title whatever width the chips leave, and it ellipsizes
                    // on one line so the chips never shrink.
                    Text(
                        "Sedang Tren Sekarang",
                        modifier = Modifier.weight(1f).padding(end = 8.dp),
                        color = EnigmaColors.textPrimary,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleLarge
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        listOf("all" to "Semua", "movie" to "Film", "tv" to "Series").forEach { (filterKey, label) ->
                            val selected = state.trendingFilter == filterKey
                            // The clip comes before clickable so the click ripple stays inside the
                            // rounded chip; a chip counts as selected when its key equals
                            // trendingFilter.
                            Surface(
                                modifier = Modifier.clip(RoundedCornerShape(16.dp)).clickable { onTrendingFilterChange(filterKey) },
                                shape = RoundedCornerShape(16.dp),
                                color = if (selected) EnigmaColors.primary else EnigmaColors.bgCard,
                                border = BorderStroke(1.dp, if (selected) EnigmaColors.primary else EnigmaColors.borderSubtle)
                            ) {
                                Text(
                                    label,
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
                                    color = if (selected) Color.White else EnigmaColors.textSecondary,
                                    style = MaterialTheme.typography.labelMedium
                                )
                            }
                        }
                    }
                }
                // An unknown trendingFilter falls back to trendingAll. Unlike the other rails,
                // this one is added even when the chosen list is empty, so the chips stay
                // reachable.
                val trendingList = when (state.trendingFilter) {
                    "movie" -> state.trendingMovies
                    "tv" -> state.trendingTv
                    else -> state.trendingAll
                }
                HorizontalMediaRail(trendingList, favorites, onOpenDetails, onToggleFavorite)
                Spacer(modifier = Modifier.height(18.dp))
            }

            // The top 10 rail has no explore action and is skipped entirely when top10List is
            // empty.
            if (state.top10List.isNotEmpty()) {
                item {
                    SectionHeaderRow(title = "Top 10 Hari Ini di Indonesia")
                    Top10MediaRail(state.top10List, favorites, onOpenDetails, onToggleFavorite)
                    Spacer(modifier = Modifier.height(18.dp))
                }
            }

            if (state.animeList.isNotEmpty()) {
                item {
                    SectionHeaderRow(
                        title = "Anime Pilihan & Rilis Baru",
                        actionText = "Jelajahi Semua",
                        onActionClick = { onExploreCategory("anime") }
                    )
                    HorizontalMediaRail(state.animeList, favorites, onOpenDetails, onToggleFavorite)
                    Spacer(modifier = Modifier.height(18.dp))
                }
            }

            if (state.movieList.isNotEmpty()) {
                item {
                    SectionHeaderRow(
                        title = "Film Bioskop Terpopuler",
                        actionText = "Jelajahi Semua",
                        onActionClick = { onExploreCategory("movie") }
                    )
                    HorizontalMediaRail(state.movieList, favorites, onOpenDetails, onToggleFavorite)
                    Spacer(modifier = Modifier.height(18.dp))
                }
            }

            if (state.drakorList.isNotEmpty()) {
                item {
                    SectionHeaderRow(
                        title = "Drama Korea & Asia Terhangat",
                        actionText = "Jelajahi Semua",
                        onActionClick = { onExploreCategory("drakor") }
                    )
                    HorizontalMediaRail(state.drakorList, favorites, onOpenDetails, onToggleFavorite)
                    Spacer(modifier = Modifier.height(18.dp))
                }
            }

            if (state.seriesList.isNotEmpty()) {
                item {
                    // This rail explores with "series" even though the category tab key is "tv",
                    // matching the mapping used by the single-category branch.
                    SectionHeaderRow(
                        title = "Series Barat Terpopuler",
                        actionText = "Jelajahi Semua",
                        onActionClick = { onExploreCategory("series") }
                    )
                    HorizontalMediaRail(state.seriesList, favorites, onOpenDetails, onToggleFavorite)
                    Spacer(modifier = Modifier.height(18.dp))
                }
            }

            if (favorites.isNotEmpty()) {
                item {
                    SectionHeaderRow(title = "Daftar Saya")
                    // The favorites list is both the rail content and the favorites argument. This
                    // is the last section, so no spacer follows it.
                    HorizontalMediaRail(favorites, favorites, onOpenDetails, onToggleFavorite)
                }
            }
        } else {
            // "tv" and any unrecognized category value both fall into else and show seriesList
            // with the Western-series title.
            val categoryList = when (state.categoryFilter) {
                "movie" -> state.movieList
                "anime" -> state.animeList
                "drakor" -> state.drakorList
                else -> state.seriesList
            }
            val categoryTitle = when (state.categoryFilter) {
                "movie" -> "Film Bioskop Terbaru & Populer"
                "anime" -> "Rekomendasi Anime"
                "drakor" -> "Drama Korea Pilihan"
                else -> "Serial TV Barat"
            }

            item {
                SectionHeaderRow(
                    title = categoryTitle,
                    actionText = "Buka Filter Lengkap",
                    onActionClick = {
                        onExploreCategory(if (state.categoryFilter == "tv") "series" else state.categoryFilter)
                    }
                )
                // The first rail holds at most twelve items, and the rest go to a second rail. For
                // example, 20 items give rails of 12 and 8, while exactly 12 items give just this
                // one rail, because the condition below requires more than twelve.
                HorizontalMediaRail(categoryList.take(12), favorites, onOpenDetails, onToggleFavorite)
                Spacer(modifier = Modifier.height(14.dp))
            }

            // Items beyond the first 12 go into a second rail
            if (categoryList.size > 12) {
                item {
                    SectionHeaderRow(title = "Lebih Banyak")
                    // drop(12) takes exactly the items that take(12) left out, so no item appears
                    // in both rails.
                    HorizontalMediaRail(categoryList.drop(12), favorites, onOpenDetails, onToggleFavorite)
                }
            }
        }
    }
}
