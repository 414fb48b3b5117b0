/*
 * Bundles one torrent file with its handle, metadata, disk file, byte offset and piece range, plus
 * mutable window and flush markers.
 */
package com.dorlalor.cinema.engine

import java.io.File
import org.libtorrent4j.TorrentHandle
import org.libtorrent4j.TorrentInfo

/**
 * Only the three piece markers are mutable; they start at -1 and are volatile, so writes from one
 * thread are visible to others.
 */
data class ActiveTorrentFile(
    val infoHash: String,
    val handle: TorrentHandle,
    val info: TorrentInfo,
    val fileIdx: Int,
    val diskFile: File,
    val fileSize: Long,
    val fileOffset: Long,
    val pieceLength: Int,
    val firstPiece: Int,
    val lastPiece: Int,
    @Volatile var windowStart: Int = -1,
    @Volatile var windowEnd: Int = -1,
    @Volatile var lastFlushedPiece: Int = -1
)
