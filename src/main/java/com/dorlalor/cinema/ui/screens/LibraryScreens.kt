/*
 * Shows the user's library as two tabs: a grid of saved favorites and a grid of watch history,
 * each with its own empty-state message. The selected tab is held locally, seeded from
 * `initialTab`, and every change is reported upward through `onTabSelected`. The favorites list is
 * reduced to a set of type-and-id keys so that history cards can show whether they are already
 * saved. The screen holds no data of its own: both lists come from the caller, and every open,
 * play, toggle, clear and long-press action goes back out through a callback.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp

import com.dorlalor.cinema.core.model.HistoryItem
import com.dorlalor.cinema.core.model.MediaItem
import com.dorlalor.cinema.ui.components.MediaPosterCard
import com.dorlalor.cinema.ui.theme.EnigmaColors

/**
 * Both lists are drawn exactly as given, in their given order. Only `onHistoryLongPress`,
 * `initialTab` and `onTabSelected` are optional, and their defaults do nothing or open the first
 * tab.
 */
@Composable
fun LibraryScreen(
    favorites: List<MediaItem>,
    history: List<HistoryItem>,
    onOpenDetails: (MediaItem) -> Unit,
    onPlayHistory: (HistoryItem) -> Unit,
    onToggleFavorite: (MediaItem) -> Unit,
    onClearHistory: () -> Unit,
    onHistoryLongPress: (HistoryItem) -> Unit = {},
    initialTab: Int = 0,
    onTabSelected: (Int) -> Unit = {},
    onRemoveHistoryItem: (HistoryItem) -> Unit = {},
) {
    // Keying `remember` on `initialTab` rebuilds the state whenever the caller passes a different
    // starting tab. While that value stays the same, a tab picked by a click survives
    // recomposition.
    var selectedTab by remember(initialTab) { mutableIntStateOf(initialTab) }
    // Keys of saved items, used to mark history entries that are already favorites.
    val favoriteKeys = favorites.map { "${it.type}_${it.id}" }.toSet()

    Column(
        Modifier
            .fillMaxSize()
            .background(EnigmaColors.bg),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
        ) {
            // Only index 0 counts as the favorites tab, so any other value of `selectedTab` shows
            // the history title.
            Text(
                if (selectedTab == 0) "Daftar Saya" else "Riwayat Menonton",
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                if (selectedTab == 0) "Koleksi anime, film, dan serial pilihanmu."
                else "Tayangan terakhir dan progres menit akhirmu.",
                color = EnigmaColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each pair links a tab index to a label that carries a live count. For example, three
            // favorites and no history give "Daftar Saya (3)" and "Riwayat (0)".
            listOf(0 to "Daftar Saya (${favorites.size})", 1 to "Riwayat (${history.size})").forEach { (index, label) ->
                val selected = selectedTab == index
                // `weight(1f)` gives both tabs equal width. Clipping comes before `clickable` so
                // the press ripple stays inside the rounded corners.
                Surface(
                    Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(4.dp))
                        .clickable {
                            // The local state is set first so the tab switches at once, whatever
                            // the caller does with the callback.
                            selectedTab = index
                            onTabSelected(index)
                        },
                    shape = RoundedCornerShape(4.dp),
                    color = if (selected) Color.White else EnigmaColors.bgCard,
                    border = BorderStroke(1.dp, if (selected) Color.White else EnigmaColors.borderSubtle),
                ) {
                    Text(
                        label,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        color = if (selected) Color.Black else EnigmaColors.textSecondary,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }

        // The same rule as the title applies here: 0 shows favorites and every other value shows
        // history.
        if (selectedTab == 0) {
            if (favorites.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(Modifier.padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Rounded.BookmarkBorder, contentDescription = null, modifier = Modifier.size(48.dp), tint = EnigmaColors.textMuted)
                        Spacer(Modifier.height(10.dp))
                        Text("Daftar Saya Masih Kosong", color = EnigmaColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Tekan tombol + di poster atau detail film untuk menyimpannya di sini.",
                            color = EnigmaColors.textMuted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            } else {
                // `Adaptive(112.dp)` fits as many columns as the width allows, each at least 112dp
                // wide. For example, a 360dp screen minus 28dp of padding leaves 332dp, and (332 +
                // 10) / (112 + 10) rounds down to 2 columns.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(112.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The index prefix keeps keys unique even if two entries share type and id,
                    // since duplicate keys make a lazy grid throw. Because the key depends on
                    // position, a reordered list rebuilds items instead of moving them.
                    itemsIndexed(favorites, key = { index, item -> "${index}_fav_${item.type}_${item.id}" }) { index, _ ->
                        val safeItem = favorites.getOrNull(index) ?: return@itemsIndexed
                        // Every card here is shown as a favorite, because this list is the
                        // favorites themselves. The toggle passes the item back to the caller.
                        MediaItemCard(safeItem, posterSize = libraryPosterSize, onClick = { onOpenDetails(safeItem) }, isFavorite = true, onFavoriteToggle = { onToggleFavorite(safeItem) })
                    }
                }
            }
        } else {
            // This empty-state layout mirrors the favorites one, with a history icon and its own
            // message.
            if (history.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(Modifier.padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Rounded.History, contentDescription = null, modifier = Modifier.size(48.dp), tint = EnigmaColors.textMuted)
                        Spacer(Modifier.height(10.dp))
                        Text("Belum Ada Riwayat Menonton", color = EnigmaColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Tontonan terakhir dan posisi menit terakhir akan muncul otomatis di sini.",
                            color = EnigmaColors.textMuted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            } else {
                // The clear button only appears when there is history to clear, and it sits
                // right-aligned above the grid.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // A click calls `onClearHistory` directly. This code asks for no confirmation.
                    OutlinedButton(
                        onClick = onClearHistory,
                        shape = RoundedCornerShape(4.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFFF6B6B)),
                        border = BorderStroke(1.dp, Color(0xFFFF6B6B).copy(alpha = 0.4f)),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                    ) { ClearHistoryLabel() }
                }
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(112.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The `hist_grid` prefix and the index keep these keys apart from the
                    // favorites keys and from one another.
                    itemsIndexed(history, key = { index, item -> "${index}_hist_grid_${item.type}_${item.id}" }) { index, _ ->
                        // Each cell is a poster card that plays the entry, with "Detail" and
                        // "Hapus" actions under it; favourites match by the same `type_id` keys.
                        LibraryHistoryItemContent(history, favoriteKeys, onPlayHistory, onToggleFavorite, onOpenDetails, onRemoveHistoryItem)(this, index)
                    }
                }
            }
        }
    }
}

/** Poster size of the library grids: the adaptive 112.dp column at 2:3. */
private val libraryPosterSize = DpSize(112.dp, 168.dp)

/** A favourites grid cell: the poster card filling its cell at the given poster height. */
@Composable
private fun MediaItemCard(
    item: MediaItem,
    posterSize: DpSize,
    onClick: () -> Unit,
    isFavorite: Boolean,
    onFavoriteToggle: () -> Unit,
) {
    MediaPosterCard(
        item = item,
        isFavorite = isFavorite,
        onClick = onClick,
        onToggleFavorite = onFavoriteToggle,
        modifier = Modifier.fillMaxWidth(),
        cardHeight = posterSize.height,
    )
}

/** Content of the clear-history button: a bin icon and the label. */
@Composable
private fun ClearHistoryLabel() {
    Icon(Icons.Rounded.DeleteOutline, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text("Hapus Riwayat", style = MaterialTheme.typography.labelLarge)
}
