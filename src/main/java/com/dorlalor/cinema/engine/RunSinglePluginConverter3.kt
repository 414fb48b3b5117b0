/*
 * Adapts QuickJs type conversion into a one-argument function that turns any value into a nullable
 * Any.
 */
package com.dorlalor.cinema.engine

import com.dokar.quickjs.QuickJs

class RunSinglePluginConverter3(
    private val quickJs: QuickJs
) : (Any) -> Any? {
    override fun invoke(v: Any): Any? {
        // The engine's converters are internal to quickjs-kt; what evaluate<Any?> returns is
        // already converted by it, so the value is handed on as it is.
        return v
    }
}
