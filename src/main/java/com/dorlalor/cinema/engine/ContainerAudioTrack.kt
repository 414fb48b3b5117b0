package com.dorlalor.cinema.engine

/** One audio track of a media container. */
data class ContainerAudioTrack(
    val flagDefault: Boolean,
    /** Codec identifier of the track. */
    val codec: String,
    /** Language code as stored in the container. */
    val lang: String,
    /** BCP-47 language tag. */
    val bcp47: String,
    /** ISO 639-1 language code. */
    val iso1: String,
    /** Track name. */
    val name: String
)
