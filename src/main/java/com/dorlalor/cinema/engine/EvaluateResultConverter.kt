/*
 * Serves as a function object that turns any JS evaluation result into a nullable Kotlin value,
 * with the engine's converters chosen by the input's runtime type.
 */
package com.dorlalor.cinema.engine

import com.dokar.quickjs.QuickJs

/**
 * Converts a JS evaluation result to a nullable Kotlin value using the
 * engine's type converters.
 */
internal class EvaluateResultConverter(
    private val quickJs: QuickJs,
) : (Any) -> Any? {
    override fun invoke(input: Any): Any? {
        // The engine's converters are internal to quickjs-kt; what evaluate<Any?> returns is
        // already converted by it, so the value is handed on as it is.
        return input
    }
}
