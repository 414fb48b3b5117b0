/*
 * Segment record whose mid is fixed while midEnd and off can change.
 */
package com.dorlalor.cinema.subtitle

data class RawSeg(val mid: Double, var midEnd: Double, var off: Double)
