package com.dorlalor.cinema.ui

/** Runs [loadExplorePage] for the explore screen. */
internal suspend fun EnigmaViewModel.loadExploreBlock(
    reset: Boolean,
    reqGenre: String,
    reqSort: String,
    reqCategory: String,
    targetPage: Int,
) = loadExplorePage(reset, reqGenre, reqSort, reqCategory, targetPage)
