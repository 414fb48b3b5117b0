/*
 * Suspending action that returns two preference values as a Pair, size first.
 */
package com.dorlalor.cinema.ui

import kotlinx.coroutines.CoroutineScope

// Clears the runtime caches, then reports the current cache size and saved subtitle sync count.
internal class ClearAllCacheAction(val model: EnigmaViewModel) {
    suspend operator fun invoke(scope: CoroutineScope): Pair<String, Int> {
        model.services.clearAllRuntimeCaches()
        // Both values are read only after the cache clear has returned.
        return Pair(model.prefsStore.getCacheSizeMb(), model.prefsStore.getSavedSubSyncCount())
    }
}
