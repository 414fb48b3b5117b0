/*
 * Makes a QuickJs instance's type converters usable as a function, converting any value to a
 * nullable Any result.
 */
package com.dorlalor.cinema.engine

import com.dokar.quickjs.QuickJs
import com.dokar.quickjs.converter.typeOfInstance
import kotlin.reflect.typeOf

class RunSinglePluginConverter4(
    private val quickJs: QuickJs
) : (Any) -> Any? {
    override fun invoke(v: Any): Any? {
        // The converter registry is asked for the value's own runtime type as the starting type.
        return quickJs.typeConverters.convert(
            v,
            quickJs.typeConverters.typeOfInstance(v),
            typeOf<Any?>()
        )
    }
}
