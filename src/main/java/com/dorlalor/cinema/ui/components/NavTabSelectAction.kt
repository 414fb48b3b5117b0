/*
 * Binds a fixed tab to the select callback as a no-argument action that reports that tab.
 */
package com.dorlalor.cinema.ui.components

import com.dorlalor.cinema.ui.MainNavTab

internal class NavTabSelectAction(
    private val onSelectTab: (MainNavTab) -> Unit,
    private val tab: MainNavTab,
) : () -> Unit {
    override fun invoke() {
        onSelectTab(tab)
    }
}
