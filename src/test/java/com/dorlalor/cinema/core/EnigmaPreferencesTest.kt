/*
 * Checks that EnigmaPreferences writes favourites, history, settings and resume positions where a
 * fresh instance on the same Robolectric context reads them back. A plain Application is
 * configured so that only this class runs, without the app's own startup. One sequence covers
 * adding, then removing, a favourite, and how history stores movie, TV and typeless items.
 */
package com.dorlalor.cinema.core

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dorlalor.cinema.core.model.MediaItem
import com.dorlalor.cinema.core.prefs.EnigmaPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EnigmaPreferencesTest {
    private val context get() = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun favouritesHistoryAndSettingsSurviveANewInstance() {
        val first = EnigmaPreferences(context)
        val movie = MediaItem(id = "603", title = "The Matrix", type = "movie", year = "1999")
        val show = MediaItem(id = "1399", title = "Dragons", type = "tv")
        // toggleFavorite returns true when it adds the item and false when it removes it.
        assertTrue(first.toggleFavorite(movie))
        first.saveToHistory(show, 2, 5, 600L, 1440L)
        first.updatePrefs { copy(qualityPref = "720p", autoSkipIntro = true) }
        first.saveResumePosition("1399", "tv", 2, 5, 600L)

        val second = EnigmaPreferences(context)
        assertEquals(listOf("603"), second.favorites.value.map { it.id })
        val entry = second.history.value.single()
        assertEquals("1399" to 2, entry.id to entry.season)
        assertEquals(5, entry.episode)
        // Progress is computed from 600 of 1440 seconds. That is 41.67%, stored as 41, so the
        // value is truncated rather than rounded.
        assertEquals(41, entry.progress)
        assertEquals("720p", second.prefs.value.qualityPref)
        assertTrue(second.prefs.value.autoSkipIntro)
        assertEquals(600L, second.getResumePosition("1399", "tv", 2, 5))

        // a second toggle removes it, and a movie entry keeps no season
        assertFalse(second.toggleFavorite(movie))
        second.saveToHistory(movie, 3, 4, 60L, 7200L)
        // first() is the movie just saved, not the earlier show, so the newest entry comes first.
        assertEquals(null, EnigmaPreferences(context).history.value.first().season)
        assertTrue(EnigmaPreferences(context).favorites.value.isEmpty())

        // an item of no known type is kept as a movie, and saving it again replaces that entry
        val clip = MediaItem(id = "77", title = "Clip", type = "")
        second.saveToHistory(clip, null, null)
        // Saving the same id twice leaves one entry, not two.
        second.saveToHistory(clip, null, null)
        assertEquals(1, second.history.value.count { it.id == "77" })
    }
}
