package com.dorlalor.cinema.ui

/** Loads the first page of popular movies for the home catalog. */
internal suspend fun EnigmaViewModel.loadMovieHome() = services.catalog.getMovies(1, "", "popularity.desc")
