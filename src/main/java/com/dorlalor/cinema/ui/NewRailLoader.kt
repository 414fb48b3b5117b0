/*
 * Maps a category key to one newest-first catalog call and returns its items, or an empty list if
 * anything throws.
 */
package com.dorlalor.cinema.ui

import com.dorlalor.cinema.core.model.MediaItem

class NewRailLoader(private val reqCategory: String, private val model: EnigmaViewModel) {
   suspend operator fun invoke(): List<MediaItem> {
      return try {
         val c = model.services.catalog
         // Unknown keys fall back to the series listing; anime uses trending order with a
         // releasing season filter.
         when (reqCategory) {
            "drakor" -> c.getSeries(1, "", "newest", "drakor")
            "drachin" -> c.getSeries(1, "", "newest", "drachin")
            "movie" -> c.getMovies(1, "", "newest")
            "anime" -> c.getAnime(1, "", "TRENDING_DESC", season = "RELEASING")
            else -> c.getSeries(1, "", "newest", "series")
         }
      } catch (e: Throwable) {
         // Any failure leaves the rail empty
         emptyList()
      }
   }
}
