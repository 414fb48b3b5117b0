/*
 * Reads cacheSizeMb and savedSubSyncCount from prefsStore and returns them as one pair.
 */
package com.dorlalor.cinema.ui

internal fun EnigmaViewModel.readCacheSizeAndSubSyncCount(): Pair<String, Int> =
    Pair(prefsStore.getCacheSizeMb(), prefsStore.getSavedSubSyncCount())
