/*
 * Serializable cast credit; character and profileUrl default to empty strings.
 */
package com.dorlalor.cinema.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CastMember(
    val name: String,
    val character: String = "",
    val profileUrl: String = ""
)
