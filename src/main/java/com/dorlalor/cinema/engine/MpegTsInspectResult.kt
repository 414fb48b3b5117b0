package com.dorlalor.cinema.engine

/** Hasil inspect MPEG-TS. */
data class MpegTsInspectResult(
  val isTs: Boolean,
  val audioStreams: List<TsAudioStream> = emptyList(),
  val videoStreams: List<TsVideoStream> = emptyList(),
  val dims: Pair<Int, Int>? = null,
)

/** One audio elementary stream listed in the PMT: its PID, stream_type and ISO 639 language. */
data class TsAudioStream(val pid: Int, val streamType: Int, val lang: String)

/** One video elementary stream listed in the PMT. */
data class TsVideoStream(val pid: Int, val streamType: Int, val lang: String)
