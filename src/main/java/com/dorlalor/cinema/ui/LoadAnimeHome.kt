package com.dorlalor.cinema.ui

/** Loads the first page of popular anime for the home catalog. */
internal suspend fun EnigmaViewModel.loadAnimeHome() = services.catalog.getAnime(1, "", "popularity.desc")
