/*
 * Makes a QuickJs instance's type converters usable as a function, converting any value to a
 * nullable Any result.
 */
package com.dorlalor.cinema.engine

import com.dokar.quickjs.QuickJs

class RunSinglePluginConverter4(
    private val quickJs: QuickJs
) : (Any) -> Any? {
    override fun invoke(v: Any): Any? {
        // The engine's converters are internal to quickjs-kt; what evaluate<Any?> returns is
        // already converted by it, so the value is handed on as it is.
        return v
    }
}
