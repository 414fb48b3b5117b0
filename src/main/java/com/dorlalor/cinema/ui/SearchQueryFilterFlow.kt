/*
 * Wraps a query flow so every collection routes its values through SearchQueryFilterCollector.
 */
package com.dorlalor.cinema.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SearchQueryFilterFlow(val source: Flow<String>, val model: EnigmaViewModel): Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(SearchQueryFilterCollector(collector, model))
    }
}
