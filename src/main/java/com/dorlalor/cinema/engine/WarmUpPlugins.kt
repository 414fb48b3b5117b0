/*
 * Fetches every listed plugin script at the same time, with one child coroutine for each
 * repository and file pair, and gathers every outcome.
 */
package com.dorlalor.cinema.engine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.warmUpPlugins(
    allPlugins: List<Pair<String, String>>,
    runner: NuvioQuickJsRunner
): List<Result<String>> = allPlugins.map { (repoUrl, fileName) ->
    async {
        // Wrapping each fetch keeps a failed download from making awaitAll throw, and the results
        // stay in the input order.
        runCatching { runner.fetchPluginScript(repoUrl, fileName) }
    }
}.awaitAll()
