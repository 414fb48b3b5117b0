/*
 * Reads the combined diagnostic log on the IO dispatcher and puts the text into the given Compose
 * state.
 */
package com.dorlalor.cinema.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadCrashLog(
    crashLogText: MutableState<String>
) {
    crashLogText.value = withContext(Dispatchers.IO) { readNestedDiagnosticLog() }
}
