/*
 * Loads schedule data as a pair of day info and anime schedule items, choosing the anime or drakor
 * schedule by category.
 */
package com.dorlalor.cinema.ui

import com.dorlalor.cinema.core.model.AnimeScheduleItem
import com.dorlalor.cinema.core.model.ScheduleDayInfo

class SchedLoader(private val reqCategory: String, private val model: EnigmaViewModel) {
   suspend operator fun invoke(): Pair<List<ScheduleDayInfo>, List<AnimeScheduleItem>> {
      return try {
         val c = model.services.catalog
         // Any category besides anime, movie included, gets the drakor schedule.
         if (reqCategory == "anime") {
            c.getAnimeSchedule(0)
         } else {
            c.getDrakorSchedule(0)
         }
      } catch (e: Throwable) {
         // Any failure yields an empty schedule
         Pair(emptyList(), emptyList())
      }
   }
}
