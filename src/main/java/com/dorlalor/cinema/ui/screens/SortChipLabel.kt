/*
 * Draws the text inside a sort chip and colours it by whether that sort is the active one.
 */
package com.dorlalor.cinema.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.dorlalor.cinema.ui.theme.EnigmaColors

internal class SortChipLabel(
    private val active: Boolean,
    private val label: String
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Active chips get black text and the others the theme's secondary text colour; the
        // padding sets the chip's inner spacing around the label.
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = if (active) Color.Black else EnigmaColors.textSecondary,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
        )
    }
}
