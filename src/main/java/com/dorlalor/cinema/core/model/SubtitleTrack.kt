/*
 * Holds one subtitle track as an immutable record that kotlinx.serialization can encode and
 * decode, with defaults for every field after label.
 */
package com.dorlalor.cinema.core.model

import kotlinx.serialization.Serializable

/**
 * When sourceLabel is absent, it takes the provider value, so a track built with only provider "x"
 * has sourceLabel "x".
 */
@Serializable
data class SubtitleTrack(
    val url:              String,
    val name:             String,
    val label:            String,
    val lang:             String = "en",
    val provider:         String = "",
    val sourceLabel:      String = provider,
    val sourceType:       String = "ext",
    val isIndo:           Boolean = false,
    val needsTranslation: Boolean = false,
    val cueCount:         Int = 0,

    val headers: Map<String, String> = emptyMap(),
    val score: Int = 0,
    val zipSeason: Int = 1,
    val zipEp: Int = 0
)
