package com.dorlalor.cinema.engine

/**
 * Headers and stream metadata kept for a registered proxy entry.
 *
 * [createdAtMs] records when the entry was made.
 */
data class RegisteredProxyHeaders(
    val headers: Map<String, String> = emptyMap(),
    val forceHls: Boolean = false,
    val origLang: String = "",
    val tsPid: Int? = null,
    val dropPids: Set<Int> = emptySet(),
    val isP2P: Boolean = false,
    val magnet: String = "",
    val infoHash: String = "",
    val fileIdx: Int? = null,
    val episodeNum: Int? = null,
    val title: String = "",
    val createdAtMs: Long = System.currentTimeMillis(),
)
