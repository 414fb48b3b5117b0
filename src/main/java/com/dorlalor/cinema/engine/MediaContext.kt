package com.dorlalor.cinema.engine

/** Satu konteks media yang akan di-resolve */
data class MediaContext(
  val id:           String,
  val mediaType:    String,
  val isMovie:      Boolean,
  val isAnime:      Boolean,
  val isAnimeMovie: Boolean = false,
  val isDrakor:     Boolean,
  val season:       Int,
  val ep:           Int,
  val title:        String,
  val altTitle:     String   = "",
  val origLang:     String   = "en",
  val tmdbId:       String?  = null,
  val imdbId:       String?  = null,
  val malId:        Int?     = null,
  val year:         String   = "",
)
