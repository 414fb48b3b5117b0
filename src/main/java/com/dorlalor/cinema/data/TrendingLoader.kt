/*
 * Gets today's value from the repository, then builds the trending bundle inside a structured
 * coroutine scope.
 */
package com.dorlalor.cinema.data

import kotlinx.coroutines.coroutineScope

internal class TrendingLoader(private val repository: CatalogRepository) {
    suspend operator fun invoke(): TrendingBundle {
        val today = repository.todayIso()
        return coroutineScope { TrendingBundleBuilder(repository, today).invoke(this) }
    }
}
