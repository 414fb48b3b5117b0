/*
 * Holds three fixed composable lambdas that are created once and then reused: a search icon and
 * the contents of two buttons. Each button content is a leading icon, a 6.dp gap and a bold 14.sp
 * label. The two RowScope lambdas need a RowScope receiver, so they can only be invoked as content
 * inside a Row-scoped slot.
 */
package com.dorlalor.cinema.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dorlalor.cinema.ui.theme.EnigmaColors

/** Konten tetap untuk ikon pencarian serta tombol "Putar" dan "Selengkapnya". */
object `ComposableSingletons$CommonComponentsKt` {
    /**
     * Only this icon has a contentDescription ("Cari"), so accessibility services announce it; the
     * button icons below rely on their labels instead.
     */
    internal val `lambda$1641462087`: @Composable () -> Unit = {
        Icon(Icons.Rounded.Search, contentDescription = "Cari", tint = EnigmaColors.TextPrimary)
    }

    /**
     * A null contentDescription keeps the 20.dp icon silent to accessibility, and the black
     * "Putar" text labels the button.
     */
    internal val `lambda$-1918510876`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Rounded.PlayArrow,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.Black,
        )
        Spacer(Modifier.width(6.dp))
        Text("Putar", color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Same layout as the play content, but with a slightly smaller 18.dp icon and white tint and
     * text.
     */
    internal val `lambda$944793741`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Rounded.Info,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = Color.White,
        )
        Spacer(Modifier.width(6.dp))
        Text("Selengkapnya", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
