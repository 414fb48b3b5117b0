/*
 * Holds, in one immutable data class, everything the player screen displays, from open and loading
 * flags through streams, tracks, subtitles and skip prompts to one-off messages.
 */
package com.dorlalor.cinema.player

import com.dorlalor.cinema.core.model.AcousticSyncState
import com.dorlalor.cinema.core.model.EpisodeItem
import com.dorlalor.cinema.core.model.MediaDetails
import com.dorlalor.cinema.core.model.MediaItem
import com.dorlalor.cinema.core.model.StreamCandidate
import com.dorlalor.cinema.core.model.SubtitleTrack

/**
 * Every field has a default, so PlayerUiState() describes a closed, idle player with no media,
 * streams or tracks, and updates are made through the generated copy(). activeStreamIndex starts
 * at 0 even while streams is empty, so it names a real entry only once streams has items. The
 * subtitle offset of 0.0 and rate of 1.0, like a speed and pixel ratio of 1, are neutral starting
 * values. Nullable fields such as errorBanner, toastMessage and nextEpCountdownSec start as null.
 */
data class PlayerUiState(
    val isOpen: Boolean = false,
    val isLoadingServers: Boolean = false,
    val isBuffering: Boolean = false,
    val isPlaying: Boolean = false,
    val title: String = "",
    val episodeLabel: String = "",
    val mediaItem: MediaItem? = null,
    val mediaDetails: MediaDetails? = null,
    val season: Int = 1,
    val episode: Int = 1,
    val episodes: List<EpisodeItem> = emptyList(),
    val streams: List<StreamCandidate> = emptyList(),
    val activeStreamIndex: Int = 0,
    val currentPositionMs: Long = 0L,
    val durationMs: Long = 0L,
    val bufferedPositionMs: Long = 0L,
    val videoWidth: Int = 0,
    val videoHeight: Int = 0,
    val videoPixelRatio: Float = 1f,
    val playbackSpeed: Float = 1f,
    val zoomToFill: Boolean = false,
    val resizeMode: Int = 0,
    val statsHudText: String = "",
    val qualityTracks: List<VideoQualityTrackOption> = emptyList(),
    val selectedAutoQuality: Boolean = true,
    val audioTracks: List<AudioTrackOption> = emptyList(),
    val subtitleTracks: List<SubtitleTrack> = emptyList(),
    val activeSubtitleTrack: SubtitleTrack? = null,
    val altSubtitleCandidate: SubtitleTrack? = null,
    val subtitleEnabled: Boolean = true,
    val activeSubtitleText: String = "",
    val subtitleLoading: Boolean = false,
    val subtitleSyncOffsetSec: Double = 0.0,
    val subtitleSyncRate: Double = 1.0,
    val subtitleBakedOffsetSec: Double = 0.0,
    val acousticState: AcousticSyncState = AcousticSyncState(),
    val showSkipIntro: Boolean = false,
    val showSkipOutro: Boolean = false,
    val nextEpCountdownSec: Int? = null,
    val nextEpisodeAvailable: EpisodeItem? = null,
    val errorBanner: String? = null,
    val toastMessage: String? = null,
    val playerRevision: Int = 0,
)
