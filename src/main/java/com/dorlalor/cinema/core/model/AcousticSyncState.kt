/*
 * Serializable acoustic subtitle sync state that defaults to idle status, zero offset and unit
 * scale.
 */
package com.dorlalor.cinema.core.model

import kotlinx.serialization.Serializable

@Serializable
data class AcousticSyncState(
    val status: String = "idle",
    val text: String = "Belum dianalisis",
    val r: Double = 0.0,
    val margin: Double = 0.0,
    val offset: Double = 0.0,
    val scale: Double = 1.0
)
