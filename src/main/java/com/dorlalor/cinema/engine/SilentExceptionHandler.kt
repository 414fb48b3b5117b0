/*
 * Discards every uncaught coroutine exception it receives without logging or rethrowing it, and
 * registers under whichever context key the caller passes in.
 */
package com.dorlalor.cinema.engine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/** Handler vacío. */
class SilentExceptionHandler(key: CoroutineExceptionHandler.Key) :
    AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Exceptions are intentionally ignored.
    }
}
