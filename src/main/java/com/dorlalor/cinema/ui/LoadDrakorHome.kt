package com.dorlalor.cinema.ui

/** Loads the first page of popular Korean dramas for the home catalog. */
internal suspend fun EnigmaViewModel.loadDrakorHome() = services.catalog.getSeries(1, "", "popularity.desc", "drakor")
