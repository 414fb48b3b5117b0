/*
 * Does the same read as the settings variant, but is internal so loadCrashLog can call it.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.EnigmaApp

internal suspend fun readNestedDiagnosticLog(): String = EnigmaApp.instance.readCombinedDiagnosticLog().orEmpty()
