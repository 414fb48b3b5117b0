/*
 * Holds fixed pieces of settings-screen UI as composable lambda values in one object, so each
 * piece is created once and passed by reference to whatever container draws it. The header lambda
 * uses the status badge lambda as its Surface content. It reads that value only when it composes,
 * and the badge is declared above it anyway. The values with a RowScope receiver lay their
 * children out left to right inside a row-based slot. The value without a receiver fits a plain
 * content slot.
 */
package com.dorlalor.cinema.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorlalor.cinema.ui.theme.EnigmaColors

// Shared composable lambdas used by the settings screen.
internal object `ComposableSingletons$SettingsScreenKt` {

    // Status badge shown inside the settings header card.
    val `lambda$_2006624343`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Clip comes before background so the fill is painted inside the circle; in the
            // reverse order the dot would draw as an 8dp square.
            Box(Modifier.size(8.dp).clip(CircleShape).background(Color(0xFF10B981)))
            // Uses the same color literal as the dot so the dot and label read as one status
            // indicator.
            Text(
                "Sistem Siap \u2022 v1.0.17",
                color = Color(0xFF10B981),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }

    // Settings header: title, description and status badge.
    val `lambda$1985125144`: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The explicit color and fontWeight override the matching fields of the headlineSmall
            // style, while size and spacing still come from the theme.
            Text(
                "Pengaturan & Preferensi",
                color = Color.White,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.headlineSmall
            )
            // The TextSecondary color keeps the description visually below the white title.
            Text(
                "Atur kualitas video 1080p, mesin anti-freeze, pemrosesan audio sinema, sinkronisasi subtitle, dan kenyamanan menonton.",
                color = EnigmaColors.TextSecondary,
                style = MaterialTheme.typography.bodySmall
            )
            // The fill uses the badge color at 0.14 alpha and the border uses it at 0.4, so the
            // pill is lightly tinted with a stronger outline; the 20dp corner plus the badge's own
            // padding give it its rounded shape.
            Surface(
                shape = RoundedCornerShape(20.dp),
                color = Color(0xFF10B981).copy(alpha = 0.14f),
                border = BorderStroke(1.dp, Color(0xFF10B981).copy(alpha = 0.4f)),
                content = `lambda$_2006624343`
            )
        }
    }

    /**
     * Text-only label with a RowScope receiver so it can fill a row-based content slot; the next
     * two values follow the same form.
     */
    val `lambda$_587491412`: @Composable RowScope.() -> Unit = {
        Text("Salin Log")
    }

    val `lambda$1656460579`: @Composable RowScope.() -> Unit = {
        Text("Muat Ulang")
    }

    val `lambda$1214977700`: @Composable RowScope.() -> Unit = {
        Text("Hapus Log")
    }

    /**
     * The icon comes first with a 6dp gap, and its null contentDescription leaves the description
     * to the label text that follows.
     */
    val `lambda$1892710694`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.DeleteSweep, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Bersihkan Seluruh Cache Streaming & Poster", color = Color.White)
    }

    val `lambda$_1317720152`: @Composable RowScope.() -> Unit = {
        Text("Kosongkan Riwayat Tontonan")
    }

    val `lambda$_1041417121`: @Composable RowScope.() -> Unit = {
        Text("Reset Offset Sync Subtitle Tersimpan")
    }

    /**
     * Same icon, gap and label layout as the cache action, but the label has no explicit color, so
     * it takes the color its container provides.
     */
    val `lambda$_1519380320`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.RestartAlt, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Reset Seluruh Pengaturan ke Standar")
    }

    /**
     * Has no receiver, so it fits a plain slot; its own padding insets the text from the edges of
     * whatever draws it.
     */
    val `lambda$1455972534`: @Composable () -> Unit = {
        Text(
            "v1.0.17",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = EnigmaColors.PrimaryHover,
            style = MaterialTheme.typography.labelLarge
        )
    }

    /**
     * Reverses the usual order so the 15dp icon trails the label after a narrower 4dp gap.
     */
    val `lambda$149861124`: @Composable RowScope.() -> Unit = {
        Text("Website")
        Spacer(Modifier.width(4.dp))
        Icon(Icons.Rounded.OpenInNew, contentDescription = null, modifier = Modifier.size(15.dp))
    }
}
