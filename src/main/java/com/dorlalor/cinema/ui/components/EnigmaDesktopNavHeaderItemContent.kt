/*
 * Builds the per-index content lambda for a lazy row of navigation tabs. Each call looks up the
 * tab at that index, checks whether it equals activeTab, and draws a clickable label with an
 * underline bar beneath it.
 */
package com.dorlalor.cinema.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorlalor.cinema.ui.MainNavTab
import com.dorlalor.cinema.ui.theme.EnigmaColors

/**
 * The returned lambda captures items and activeTab, so an index past the list end throws, and the
 * highlight moves only when the caller passes a new activeTab.
 */
@Composable
fun EnigmaDesktopNavHeaderItemContent(
    items: List<MainNavTab>,
    activeTab: MainNavTab,
    onSelectTab: (MainNavTab) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
val tab = items[index]
val active = activeTab == tab
Column(
    modifier = Modifier
        .clickable { onSelectTab(tab) }
        .padding(top = 2.dp),
    horizontalAlignment = Alignment.CenterHorizontally,
) {
    // Active tab gets white bold text; other tabs use the secondary colour and medium weight.
    Text(
        text = tab.label,
        color = if (active) Color.White else EnigmaColors.textSecondary,
        fontSize = 13.sp,
        fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
        modifier = Modifier.padding(bottom = 7.dp),
    )
    // The bar stays 2.5dp tall on every tab, so column heights match; inactive tabs shrink it to
    // zero width and transparent.
    Box(
        modifier = Modifier
            .width(if (active) 26.dp else 0.dp)
            .height(2.5.dp)
            .background(if (active) EnigmaColors.primary else Color.Transparent),
    )
}
}
