/*
 * Coroutine exception handler that turns uncaught playback failures into an error banner and
 * clears the loading and buffering flags.
 */
package com.dorlalor.cinema.player

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.flow.update

class PlayerErrorHandler(
    private val controller: EnigmaPlayerController,
) : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Falls back to the exception's class name when it has no message.
        val msg = exception.localizedMessage ?: exception.javaClass.simpleName
        controller._state.update {
            // A closed player keeps its state unchanged.
            if (!it.isOpen) it else it.copy(
                errorBanner = "Pemutaran bermasalah ($msg). Coba pilih server lain.",
                isBuffering = false,
                isLoadingServers = false,
            )
        }
    }
}
