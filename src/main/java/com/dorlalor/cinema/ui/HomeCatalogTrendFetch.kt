/*
 * Fetches the trending bundle from the catalog for the home screen.
 */
package com.dorlalor.cinema.ui

import com.dorlalor.cinema.data.TrendingBundle

internal suspend fun EnigmaViewModel.fetchHomeTrending(): TrendingBundle =
    services.catalog.getTrending()
