/*
 * Draws one slot of a top-ten row. An instance is built once with the item list, the favorite keys
 * and two callbacks, then invoked with an index. It looks up that item, draws its rank number at
 * the lower left and puts a poster card over the lower right. The favorite flag comes from a
 * string key built from the item's type and id, so favKeys must hold keys in that same form.
 */
package com.dorlalor.cinema.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorlalor.cinema.core.model.MediaItem
import com.dorlalor.cinema.ui.theme.EnigmaColors
import com.dorlalor.cinema.ui.theme.plusJakartaSans

/**
 * Item baris Top 10: nomor ranking di kiri bawah slot, poster di kanan bawah.
 * Angka digambar dua kali: outline abu-abu (`Stroke`) lalu isi gelap di atasnya.
 */
class Top10MediaRailItem(
    private val items: List<MediaItem>,
    private val favKeys: Set<String>,
    private val onItemClick: (MediaItem) -> Unit,
    private val onToggleFavorite: (MediaItem) -> Unit,
) {
    /**
     * Reads items[index] directly, so the caller must pass an index below items.size or the list
     * lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            val item = items[index]
            // Ranks are one-based: index 0 shows "1" and index 9 shows "10".
            val rank = index + 1
            Box(modifier = Modifier.width(152.dp)) {
                val digitStyle = TextStyle(
                    fontFamily = plusJakartaSans,
                    fontWeight = FontWeight.Black,
                    fontSize = 86.sp,
                    letterSpacing = (-4).sp,
                )
                // The poster is 108.dp wide inside the 152.dp slot, which leaves 44.dp on the left
                // where the digits are never covered.
                Box(modifier = Modifier.align(Alignment.BottomStart).padding(bottom = 20.dp)) {
                    // Both Text calls sit in the same Box with no arrangement, so they stack at
                    // the same spot; this stroked copy is drawn first and forms the outline.
                    Text(
                        text = rank.toString(),
                        style = digitStyle.copy(
                            color = EnigmaColors.textMuted,
                            drawStyle = Stroke(width = 5f),
                        ),
                    )
                    // The filled copy uses the same base style, so its glyphs line up exactly over
                    // the outline drawn just before it.
                    Text(text = rank.toString(), style = digitStyle.copy(color = EnigmaColors.bgCard))
                }
                // The poster is drawn last, so it overlaps the wider rank digits. An item with
                // type T and id 42 is marked favorite when favKeys contains "T_42".
                MediaPosterCard(
                    item = item,
                    isFavorite = favKeys.contains("${item.type}_${item.id}"),
                    onClick = { onItemClick(item) },
                    onToggleFavorite = { onToggleFavorite(item) },
                    modifier = Modifier.align(Alignment.BottomEnd).offset(x = 0.dp),
                    width = 108.dp,
                )
            }
        }
}
