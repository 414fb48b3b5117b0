/*
 * Serializable schedule day entry: an offset, display labels, and today/active flags defaulting
 * false.
 */
package com.dorlalor.cinema.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleDayInfo(
    val offset: Int,
    val dayName: String,
    val dateFormatted: String,
    val isToday: Boolean = false,
    val isActive: Boolean = false,
)
