/*
 * Exposes a QuickJs instance as a plain function that runs any value through its registered type
 * converters to get a nullable Any.
 */
package com.dorlalor.cinema.engine

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

class RunSinglePluginConverter2(private val quickJs: QuickJs) : (Any) -> Any? {
    override fun invoke(it: Any): Any? {
        // The source type is read from the value's runtime instance on every call.
        return quickJs.typeConverters.convert(
            it,
            quickJs.typeConverters.typeOfInstance(it),
            typeOf<Any?>()
        )
    }
}
