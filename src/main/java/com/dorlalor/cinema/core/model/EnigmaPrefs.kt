/*
 * Holds the player settings as one immutable, serializable value covering video, HUD, audio,
 * subtitle and playback options; every field has a default, so decoding fills in any missing key.
 */
package com.dorlalor.cinema.core.model

import kotlinx.serialization.Serializable

/**
 * All fields are val, so a change is made with copy(); the string modes are free text with no
 * check against allowed values.
 */
@Serializable
data class EnigmaPrefs(
    // --- VIDEO ---
    val qualityPref: String = "1080p",
    val bufferMode: String = "stable",
    val pictureMode: String = "cinema",
    val upscalerMode: String = "off",

    // --- HUD & VISUALS ---
    val statsHud: Boolean = false,

    // --- AUDIO ---
    val audioProfile: String = "cinema",
    val audioNorm: Boolean = true,
    val audioBoost: Float = 1.0f,

    // --- SUBTITLES ---
    val subPriority: String = "smart",
    val subSize: String = "md",
    val subStyle: String = "box",
    val subPosition: String = "low",

    // --- PLAYBACK ---
    val autoHideDurationMs: Long = 3500,
    val autoSkipIntro: Boolean = false,
    val autoNextEp: Boolean = true,
    val autoResume: Boolean = true,
    val gestures: Boolean = true
)
