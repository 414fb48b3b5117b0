/*
 * Serves as a function object that turns any JS evaluation result into a nullable Kotlin value,
 * with the engine's converters chosen by the input's runtime type.
 */
package com.dorlalor.cinema.engine

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

/**
 * Converts a JS evaluation result to a nullable Kotlin value using the
 * engine's type converters.
 */
internal class EvaluateResultConverter(
    private val quickJs: QuickJs,
) : (Any) -> Any? {
    override fun invoke(input: Any): Any? {
        val converter = quickJs.typeConverters
        return converter.convert(input, typeOfInstance(converter, input), typeOf<Any?>())
    }
}
