/*
 * Suspends while it reads the combined diagnostic log text from the application singleton.
 */
package com.dorlalor.cinema.ui.screens

import com.dorlalor.cinema.EnigmaApp

private suspend fun readSettingsDiagnosticLog(): String = EnigmaApp.instance.readCombinedDiagnosticLog()
