package com.dorlalor.cinema.engine

/** Hasil inspect MPEG-TS. */
internal data class MpegTsInspectResult(
  val isTs: Boolean,
  val audioStreams: List<TsAudioStream> = emptyList(),
  val videoStreams: List<TsVideoStream> = emptyList(),
  val dims: Pair<Int, Int>? = null,
)
