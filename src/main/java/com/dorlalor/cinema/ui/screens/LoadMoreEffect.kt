/*
 * A suspending effect body that ignores its coroutine scope and calls the load-more callback once
 * per run.
 */
package com.dorlalor.cinema.ui.screens

import kotlinx.coroutines.CoroutineScope

private class LoadMoreEffect(
    private val onLoadMore: () -> Unit // Fungsi pemicu pemuatan data tambahan
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onLoadMore()
    }
}
