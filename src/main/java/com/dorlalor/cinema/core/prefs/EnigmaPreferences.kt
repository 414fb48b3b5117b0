/*
 * Stores the app's settings, favorites, watch history, resume positions and subtitle sync offsets
 * in one private SharedPreferences file, and measures and clears on-disk caches. Settings,
 * favorites and history are loaded once into MutableStateFlows at construction. Each change writes
 * JSON or strings through an asynchronous apply() and then replaces the flow value, so observers
 * see the new state without re-reading storage. Resume positions and subtitle offsets are read
 * from storage on every call. saveToHistory calls clearResumePosition and removeHistoryItem when a
 * movie counts as finished.
 */
package com.dorlalor.cinema.core.prefs

import android.content.Context
import android.content.SharedPreferences
import com.dorlalor.cinema.core.model.EnigmaPrefs
import com.dorlalor.cinema.core.model.HistoryItem
import com.dorlalor.cinema.core.model.MediaItem
import java.io.File
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/**
 * Preferences persistence — all SharedPreferences data.
 *
 * SharedPreferences keys:
 *  enigma_favorites_v2     — JSON array of favorites
 *  enigma_history_v2       — JSON array of watch history
 *  enigma_resume_...       — per-item / per-episode resume seconds
 *  enigma_sub_sync_v1      — JSON map of subtitle sync offsets
 */
class EnigmaPreferences(private val context: Context) {

    /**
     * Properties initialise in declaration order, and the flow initialisers below call loadPrefs,
     * loadFavorites and loadHistory during construction, so sp and json must stay declared above
     * them.
     */
    private val sp: SharedPreferences =
        context.getSharedPreferences("enigma_prefs_store", Context.MODE_PRIVATE)

    /**
     * ignoreUnknownKeys lets stored records with fields the model classes lack still decode;
     * encodeDefaults writes default-valued fields into the JSON too.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults    = true
    }

    /**
     * Guards only updatePrefs, so two concurrent transforms cannot both start from the same old
     * value and lose one update.
     */
    private val spLock = Any()

    // ── Settings StateFlow ────────────────────────────────────────────────────
    private val _prefs = MutableStateFlow(loadPrefs())
    /**
     * Read-only view; writes go through updatePrefs.
     */
    val prefs: StateFlow<EnigmaPrefs> = _prefs.asStateFlow()

    /**
     * Every setting is stored as a string and booleans as "1"/"0". Settings written as "0" read
     * back as false, and anything else counts as true. audioBoost is clamped to 0.8–1.5 only here,
     * so a stored "2.0" reads back as 1.5 and a non-numeric value as 1.0. A non-numeric
     * autoHideDuration falls back to 3500.
     */
    private fun loadPrefs(): EnigmaPrefs = EnigmaPrefs(
        qualityPref        = sp.getString("qualityPref", "1080p") ?: "1080p",
        bufferMode         = sp.getString("bufferMode", "stable") ?: "stable",
        pictureMode        = sp.getString("pictureMode", "cinema") ?: "cinema",
        upscalerMode       = sp.getString("upscalerMode", "off") ?: "off",
        statsHud           = sp.getString("statsHud", "0") == "1",
        audioProfile       = sp.getString("audioProfile", "cinema") ?: "cinema",
        audioNorm          = sp.getString("audioNorm", "1") != "0",
        audioBoost         = sp.getString("audioBoost", "1.0")?.toFloatOrNull()?.coerceIn(0.8f, 1.5f) ?: 1.0f,
        subPriority        = sp.getString("subPriority", "smart") ?: "smart",
        subSize            = sp.getString("subSize", "md") ?: "md",
        subStyle           = sp.getString("subStyle", "box") ?: "box",
        subPosition        = sp.getString("subPosition", "low") ?: "low",
        autoHideDurationMs = sp.getString("autoHideDuration", "3500")?.toLongOrNull() ?: 3500L,
        autoSkipIntro      = sp.getString("autoSkipIntro", "0") == "1",
        autoNextEp         = sp.getString("autoNextEp", "1") != "0",
        autoResume         = sp.getString("autoResume", "1") != "0",
        gestures           = sp.getString("gestures", "1") != "0",
    )

    /** Apply partial updates and persist. */
    fun updatePrefs(transform: EnigmaPrefs.() -> EnigmaPrefs) {
        synchronized(spLock) {
            // The transform receives the current value and returns a whole new EnigmaPrefs, so
            // fields it leaves unchanged are written back as they were.
            val n = _prefs.value.transform()
            sp.edit()
                .putString("qualityPref",       n.qualityPref)
                .putString("bufferMode",         n.bufferMode)
                .putString("pictureMode",        n.pictureMode)
                .putString("upscalerMode",       n.upscalerMode)
                .putString("statsHud",           if (n.statsHud) "1" else "0")
                .putString("audioProfile",       n.audioProfile)
                .putString("audioNorm",          if (n.audioNorm) "1" else "0")
                .putString("audioBoost",         n.audioBoost.toString())
                .putString("subPriority",        n.subPriority)
                .putString("subSize",            n.subSize)
                .putString("subStyle",           n.subStyle)
                .putString("subPosition",        n.subPosition)
                .putString("autoHideDuration",   n.autoHideDurationMs.toString())
                .putString("autoSkipIntro",      if (n.autoSkipIntro) "1" else "0")
                .putString("autoNextEp",         if (n.autoNextEp) "1" else "0")
                .putString("autoResume",         if (n.autoResume) "1" else "0")
                .putString("gestures",           if (n.gestures) "1" else "0")
                .apply()
            // Set after the edit is queued, so collectors see the value that was persisted.
            _prefs.value = n
        }
    }

    /** Restore every setting to its default value. */
    fun resetAllPrefs() {
        // Uses EnigmaPrefs' constructor defaults, which are then written to every key like any
        // other update.
        val defaults = EnigmaPrefs()
        updatePrefs { defaults }
    }

    // ── Favorites ────────────────────────────────────────────────────────────
    private val _favorites = MutableStateFlow(loadFavorites())
    /**
     * Newest first, because toggleFavorite inserts at index 0.
     */
    val favorites: StateFlow<List<MediaItem>> = _favorites.asStateFlow()

    /**
     * Missing key decodes "[]"; malformed JSON yields an empty list instead of failing
     * construction.
     */
    private fun loadFavorites(): List<MediaItem> = try {
        val raw = sp.getString("enigma_favorites_v2", "[]") ?: "[]"
        json.decodeFromString(ListSerializer(MediaItem.serializer()), raw)
    } catch (e: Exception) { emptyList() }

    /**
     * A null type matches any type, and a stored favorite with an empty type matches any requested
     * type.
     */
    fun isFavorite(itemId: String, type: String? = null): Boolean =
        _favorites.value.any { fav ->
            fav.id == itemId && (type == null || fav.type.isEmpty() || fav.type == type)
        }

    fun toggleFavorite(item: MediaItem): Boolean {
        val list   = _favorites.value.toMutableList()
        // The same empty-type wildcard as isFavorite, so toggling an item removes an untyped entry
        // with the same id.
        val idx    = list.indexOfFirst { it.id == item.id && (it.type == item.type || it.type.isEmpty()) }
        // Returns true when the item was added and false when it was removed.
        val result = if (idx >= 0) { list.removeAt(idx); false } else { list.add(0, item); true }
        sp.edit().putString("enigma_favorites_v2", json.encodeToString(ListSerializer(MediaItem.serializer()), list)).apply()
        _favorites.value = list
        return result
    }

    // ── Watch history ─────────────────────────────────────────────────────────
    private val _history = MutableStateFlow(loadHistory())
    /**
     * Newest first and at most 30 entries, as enforced by saveToHistory.
     */
    val history: StateFlow<List<HistoryItem>> = _history.asStateFlow()

    private fun loadHistory(): List<HistoryItem> = try {
        val raw = sp.getString("enigma_history_v2", "[]") ?: "[]"
        json.decodeFromString(ListSerializer(HistoryItem.serializer()), raw)
            .map { item ->
                val t = item.type
                // Anything not a known series type is normalized to a movie without season/episode.
                if (t != "movie" && t in setOf("tv", "anime", "drakor", "drachin", "series")) item
                else item.copy(type = "movie", season = null, episode = null)
            }
    } catch (e: Exception) { emptyList() }

    companion object {
        /**
         * Counts only as completed when the duration exceeds 60 s and at least 99% was watched;
         * for example, 5346 of 5400 s gives 0.99 and returns true.
         */
        fun isMovieCompletedForHistory(type: String, watchedSeconds: Long, durationSec: Long): Boolean =
            type == "movie" &&
            durationSec > 60 &&
            watchedSeconds >= 0 &&
            watchedSeconds.toDouble() / durationSec >= 0.99
    }

    fun saveToHistory(
        item: MediaItem,
        season: Int?,
        episode: Int?,
        watchedSeconds: Long = 2L,
        durationSec: Long = 0L,
    ) {
        val itemType = item.type
        // Normalises the type the same way loadHistory does, so saved entries match entries
        // decoded later.
        val t = if (itemType != "movie" && itemType in setOf("tv", "anime", "drakor", "drachin", "series")) itemType else "movie"

        // Movie yang sudah selesai jangan masuk Continue Watching/History.
        if (isMovieCompletedForHistory(t, watchedSeconds, durationSec)) {
            // A finished movie also loses its resume position and its history entry, so it is not
            // offered for resuming.
            clearResumePosition(item.id, "movie", 1, 1)
            removeHistoryItem(item.id, "movie")
            return
        }

        // When the duration is unknown (60 s or less), the divisor falls back to 7200 for movies
        // and 1440 for series. For example, 1800 of 3600 s, or 720 s of a series with no duration,
        // both give 50. Clamping to 1–98 keeps any saved entry visibly started but never shown as
        // complete.
        val progress = ((watchedSeconds.toDouble() / (if (durationSec > 60) durationSec else if (t == "movie") 7200 else 1440)) * 100)
            .toInt().coerceIn(1, 98)
        // Drops any earlier entry for the same item so the new one moves to the front instead of
        // duplicating.
        val list = _history.value
            .filterNot { it.id == item.id && (it.type == t || it.type.isEmpty()) }
            .toMutableList()
        list.add(0, HistoryItem(
            id        = item.id,  title    = item.title,  type     = t,
            poster    = item.poster, backdrop = item.backdrop,
            year      = item.year, rating   = item.rating, tmdbId   = item.tmdbId,
            imdbId    = item.imdbId, idMal  = item.idMal, origLang = item.origLang,
            season    = if (t != "movie") (season ?: 1) else null,
            episode   = if (t != "movie") (episode ?: 1) else null,
            timestamp = System.currentTimeMillis(), progress = progress,
            watchedSeconds = watchedSeconds,
        ))
        // Keeps the 30 most recent entries, since the newest sits at index 0.
        if (list.size > 30) {
            val trimmed = list.take(30).toMutableList()
            sp.edit().putString("enigma_history_v2", json.encodeToString(ListSerializer(HistoryItem.serializer()), trimmed)).apply()
            _history.value = trimmed
        } else {
            sp.edit().putString("enigma_history_v2", json.encodeToString(ListSerializer(HistoryItem.serializer()), list)).apply()
            _history.value = list
        }
    }

    fun removeHistoryItem(mediaId: String, type: String) {
        // Uses the same empty-type wildcard as the other lookups.
        val list = _history.value.filterNot { it.id == mediaId && (it.type == type || it.type.isEmpty()) }
        sp.edit().putString("enigma_history_v2", json.encodeToString(ListSerializer(HistoryItem.serializer()), list)).apply()
        _history.value = list
    }

    fun clearAllHistory() {
        // The inner Kotlin apply block adds removals of every enigma_resume_ key to the same
        // editor, including legacy-format keys, before the final apply() commits them together
        // with the emptied history.
        sp.edit().putString("enigma_history_v2", "[]")
            .apply { sp.all.keys.filter { it.startsWith("enigma_resume_") }.forEach { remove(it) } }
            .apply()
        _history.value = emptyList()
    }

    // ── Resume positions ──────────────────────────────────────────────────────

    fun saveResumePosition(mediaId: String, type: String, season: Int, episode: Int, positionSec: Long) {
        val key = resumeKey(mediaId, type, season, episode)
        // Positions under 5 s are ignored, so an earlier saved position is kept rather than
        // overwritten.
        if (positionSec >= 5) sp.edit().putLong(key, positionSec).apply()
    }

    fun clearResumePosition(mediaId: String, type: String, season: Int, episode: Int) {
        val key = resumeKey(mediaId, type, season, episode)
        val oldKey = legacyResumeKey(mediaId, type, season, episode)
        // Removes both key formats so a legacy entry cannot resurface through the fallback in
        // getResumePosition.
        sp.edit().remove(key).remove(oldKey).apply()
    }

    fun getResumePosition(mediaId: String, type: String, season: Int, episode: Int): Long {
        // With autoResume off, 0 is returned even when a position is stored.
        if (!_prefs.value.autoResume) return 0L
        val key = resumeKey(mediaId, type, season, episode)
        val sec = sp.getLong(key, 0L)
        if (sec > 0) return sec
        // Falls back to the legacy key only when the current key holds nothing positive.
        return sp.getLong(legacyResumeKey(mediaId, type, season, episode), 0L)
    }

    /**
     * For example, movie "42" gives "enigma_resume_movie_42", while tv "42" S2E5 gives
     * "enigma_resume_tv_42_2_5"; season and episode are ignored for movies.
     */
    private fun resumeKey(mediaId: String, type: String, season: Int, episode: Int): String =
        if (type == "movie") "enigma_resume_${type}_$mediaId"
        else "enigma_resume_${type}_${mediaId}_${season}_$episode"

    /**
     * The same inputs give "enigma_resume_m_42" and "enigma_resume_s_42_2_5"; every non-movie type
     * shares the "s" form.
     */
    private fun legacyResumeKey(mediaId: String, type: String, season: Int, episode: Int): String =
        if (type == "movie") "enigma_resume_m_$mediaId"
        else "enigma_resume_s_${mediaId}_${season}_$episode"

    // ── Subtitle offset memory ────────────────────────────────────────────────

    fun saveSubSyncOffset(mediaKey: String, offsetSec: Double, fpsRate: Double) {
        if (mediaKey.isBlank()) return
        val map = loadSubSyncMap().toMutableMap()
        // Each entry is [offset, fps rate, save time in ms]; the time exists only to pick eviction
        // victims.
        map[mediaKey] = listOf(offsetSec, fpsRate, System.currentTimeMillis().toDouble())
        if (map.size > 80) {
            // Past 80 entries, the one with the oldest save time is dropped; the entry just
            // written carries the current time, so it normally survives.
            val oldest = map.minByOrNull { it.value.getOrNull(2) ?: 0.0 }?.key
            if (oldest != null) map.remove(oldest)
        }
        sp.edit().putString("enigma_sub_sync_v1", json.encodeToString(
            serializer<Map<String, List<Double>>>(), map,
        )).apply()
    }

    fun removeSubSyncOffset(mediaKey: String) {
        if (mediaKey.isBlank()) return
        val map = loadSubSyncMap().toMutableMap()
        // Rewrites storage only when the key was actually present.
        if (map.remove(mediaKey) != null) {
            sp.edit().putString("enigma_sub_sync_v1", json.encodeToString(
                serializer<Map<String, List<Double>>>(), map,
            )).apply()
        }
    }

    fun getSubSyncOffset(mediaKey: String): Pair<Double, Double> {
        // (0.0, 1.0) means no offset at normal rate, and is also returned for missing or short
        // entries.
        if (mediaKey.isBlank()) return Pair(0.0, 1.0)
        val match = loadSubSyncMap()[mediaKey] ?: return Pair(0.0, 1.0)
        return Pair(match.getOrNull(0) ?: 0.0, match.getOrNull(1) ?: 1.0)
    }

    /**
     * Removing the key makes loadSubSyncMap decode "{}" afterwards.
     */
    fun resetAllSubSyncs() = sp.edit().remove("enigma_sub_sync_v1").apply()
    fun getSavedSubSyncCount(): Int = loadSubSyncMap().size

    /**
     * Corrupt JSON is treated as an empty map, so the next save replaces it.
     */
    private fun loadSubSyncMap(): Map<String, List<Double>> = try {
        json.decodeFromString(
            serializer<Map<String, List<Double>>>(),
            sp.getString("enigma_sub_sync_v1", "{}") ?: "{}",
        )
    } catch (e: Exception) { emptyMap() }

    // ── Cache ─────────────────────────────────────────────────────────────────

    fun clearAppCache() {
        // These two cache subdirectories survive clearing; everything else directly under cacheDir
        // is deleted recursively.
        val keep  = setOf("doh_dns_cache", "coil_posters")
        // Each block is wrapped separately so a failure in cacheDir cleanup still lets the
        // torrents folder be deleted.
        runCatching {
            context.cacheDir.listFiles()?.forEach { f ->
                if (f.name !in keep) f.deleteRecursively()
            }
            // Recreated empty after the sweep, since it is not in keep and was just deleted.
            File(context.cacheDir, "nuvio_cache").mkdirs()
        }
        runCatching {
            File(context.filesDir, "torrents").deleteRecursively()
        }
    }

    fun getCacheSizeMb(): String {
        // Covers the same two places clearAppCache clears, including the kept subdirectories.
        val sz = dirSize(context.cacheDir) + dirSize(File(context.filesDir, "torrents"))
        // Locale.US forces a dot separator; for example, 1572864 bytes gives "1.5 MB".
        return String.format(Locale.US, "%.1f MB", sz / (1024.0 * 1024.0))
    }

    /**
     * Recursive sum of file lengths; a missing path, or a directory that cannot be listed,
     * contributes 0.
     */
    private fun dirSize(f: File): Long {
        if (!f.exists()) return 0L
        if (f.isFile) return f.length()
        var sz = 0L; f.listFiles()?.forEach { sz += dirSize(it) }; return sz
    }
}
