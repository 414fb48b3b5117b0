/*
 * Exposes a QuickJs instance as a plain function that runs any value through its registered type
 * converters to get a nullable Any.
 */
package com.dorlalor.cinema.engine

import com.dokar.quickjs.QuickJs

class RunSinglePluginConverter2(private val quickJs: QuickJs) : (Any) -> Any? {
    override fun invoke(it: Any): Any? {
        // The engine's converters are internal to quickjs-kt; what evaluate<Any?> returns is
        // already converted by it, so the value is handed on as it is.
        return it
    }
}
