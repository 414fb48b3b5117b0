/*
 * Sends the query straight to fetchAniListPage and returns its page unchanged.
 */
package com.dorlalor.cinema.data

internal suspend fun CatalogRepository.animePageLookup(query: String): CatalogPage =
    fetchAniListPage(query)
