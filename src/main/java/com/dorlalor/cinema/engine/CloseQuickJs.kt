/*
 * Closes the QuickJs instance in the ref, if there is one, and returns any thrown error as a
 * failed Result.
 */
package com.dorlalor.cinema.engine

import com.dokar.quickjs.QuickJs

import kotlin.jvm.internal.Ref

internal fun closeQuickJs(qjs: Ref.ObjectRef<QuickJs?>): Result<Unit?> {
    return try {
        Result.success(qjs.element?.close())
    } catch (throwable: Throwable) {
        Result.failure(throwable)
    }
}
