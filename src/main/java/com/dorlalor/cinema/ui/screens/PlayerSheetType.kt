/*
 * Picks which player sheet is shown, and NONE means no sheet is open.
 */
package com.dorlalor.cinema.ui.screens

private enum class PlayerSheetType { NONE, SERVER, QUALITY, AUDIO, SUBTITLE, EPISODE }
