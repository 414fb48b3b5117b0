/*
 * Mirrors the newest rail but requests top-rated order, returning the chosen category's items or
 * an empty list when the call throws.
 */
package com.dorlalor.cinema.ui

import com.dorlalor.cinema.core.model.MediaItem

class PopRailLoader(private val reqCategory: String, private val model: EnigmaViewModel) {
   suspend operator fun invoke(): List<MediaItem> {
      return try {
         val c = model.services.catalog
         // Anime sorts by score with no season filter; unrecognised keys read the series listing.
         when (reqCategory) {
            "drakor" -> c.getSeries(1, "", "top_rated", "drakor")
            "drachin" -> c.getSeries(1, "", "top_rated", "drachin")
            "movie" -> c.getMovies(1, "", "top_rated")
            "anime" -> c.getAnime(1, "", "SCORE_DESC")
            else -> c.getSeries(1, "", "top_rated", "series")
         }
      } catch (e: Throwable) {
         // Any failure leaves the rail empty
         emptyList()
      }
   }
}
