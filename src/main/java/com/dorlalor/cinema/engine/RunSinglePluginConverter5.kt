/*
 * Turns QuickJs's registered type converters into a function value that maps any input to a
 * nullable Any.
 */
package com.dorlalor.cinema.engine

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

class RunSinglePluginConverter5(
    private val quickJs: QuickJs
) : ((Any) -> Any?) {
    override fun invoke(v: Any): Any? {
        // The runtime type of the argument is the source type, and nullable Any is always the
        // target.
        return quickJs.typeConverters.convert(
            v,
            quickJs.typeConverters.typeOfInstance(v),
            typeOf<Any?>()
        )
    }
}
