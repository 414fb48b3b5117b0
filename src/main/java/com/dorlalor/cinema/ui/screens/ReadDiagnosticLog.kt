/*
 * Does the same read as the settings variant, but is internal so loadCrashLog can call it.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.EnigmaApp

internal suspend fun readDiagnosticLog(): String = EnigmaApp.instance.readCombinedDiagnosticLog().orEmpty()
