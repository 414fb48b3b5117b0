/*
 * Adapts QuickJs type conversion into a one-argument function that turns any value into a nullable
 * Any.
 */
package com.dorlalor.cinema.engine

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

class RunSinglePluginConverter3(
    private val quickJs: QuickJs
) : (Any) -> Any? {
    override fun invoke(v: Any): Any? {
        // The source type is derived from the given instance, so the same converter object serves
        // values of any type.
        return quickJs.typeConverters.convert(
            v,
            quickJs.typeConverters.typeOfInstance(v),
            typeOf<Any?>()
        )
    }
}
