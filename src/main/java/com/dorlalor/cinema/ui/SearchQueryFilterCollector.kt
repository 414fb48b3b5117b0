/*
 * Filters query emissions before they reach the downstream collector; every other value passes
 * through unchanged.
 */
package com.dorlalor.cinema.ui

import kotlinx.coroutines.flow.FlowCollector

internal class SearchQueryFilterCollector(val downstream: FlowCollector<String>, val model: EnigmaViewModel): FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Skip a query that was just searched immediately within the last 600 ms
        if (value == model.lastImmediateSearchQ && (System.currentTimeMillis() - model.lastImmediateSearchAt) <= 600) {
            return
        }
        downstream.emit(value)
    }
}
