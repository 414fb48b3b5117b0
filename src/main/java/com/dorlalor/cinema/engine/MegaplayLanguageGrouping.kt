/*
 * Groups JSON entries paired with Long values by the langKeyOf key of each entry's "label", which
 * defaults to English.
 */
package com.dorlalor.cinema.engine

import org.json.JSONObject

class MegaplayLanguageGrouping(private val source: Iterable<Pair<JSONObject, Long>>) : Grouping<Pair<JSONObject, Long>, Any> {
    override fun sourceIterator(): Iterator<Pair<JSONObject, Long>> = source.iterator()
    override fun keyOf(element: Pair<JSONObject, Long>): Any = langKeyOf(element.first.optString("label", "English"))
}
