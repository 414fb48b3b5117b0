/*
 * Owns the media3 ExoPlayer and everything the player screen shows. openMedia resolves the
 * servers through StreamAggregator and plays the first; a server that fails or never becomes
 * ready hands over to the next one. Quality, audio and subtitle choices, episode switches and the
 * next-episode countdown go through here, as do the soft subtitles (SubtitleRepository, with
 * acoustic sync through AcousticSyncEngine) and the resume positions and history that
 * EnigmaPreferences stores. The pieces in this package (PrefsCollector, InitialBufferingWatchdog,
 * LoadErrorPolicy, RenderersFactory, the subtitle and sync tasks) read and drive its members.
 */
package com.dorlalor.cinema.player

import android.app.Application
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.dorlalor.cinema.core.ServiceLocator
import com.dorlalor.cinema.core.model.AcousticSyncState
import com.dorlalor.cinema.core.model.MediaDetails
import com.dorlalor.cinema.core.model.MediaItem
import com.dorlalor.cinema.core.model.StreamCandidate
import com.dorlalor.cinema.core.model.SubtitleCue
import com.dorlalor.cinema.core.model.SubtitleTrack
import com.dorlalor.cinema.subtitle.AcousticSolveResult
import com.dorlalor.cinema.subtitle.AcousticSyncEngine
import com.dorlalor.cinema.subtitle.searchSubtitlesResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import androidx.media3.common.MediaItem as ExoMediaItem

/**
 * Holds one session at a time: openMedia starts it, closePlayer ends it but keeps the ExoPlayer
 * for reuse, and release frees the player and cancels the coroutine scope, after which no job here
 * can be launched again.
 */
class EnigmaPlayerController(private val application: Application, val services: ServiceLocator) {

    /**
     * Internal so the helper classes in this package can write it; openMedia and closePlayer
     * replace it whole, carrying over only playerRevision, and every other change copies the
     * current value through update.
     */
    internal val _state = MutableStateFlow(PlayerUiState())
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    /** The video surface reads this; it is replaced whenever buildExoPlayer runs. */
    var player: ExoPlayer? = null
    /**
     * Lives as long as the controller, not per player: the ticker feeds it the playhead (-1 while
     * paused), the live-ring sync paths read its ringSnapshot, and each server start and
     * stopSession clear the ring so audio from an earlier stream is not mixed in.
     */
    val audioProcessor = EnigmaAudioProcessor()

    /**
     * Main.immediate keeps every ExoPlayer call on the main thread; SupervisorJob lets one failing
     * job end without cancelling its siblings; PlayerErrorHandler(this) sits in the context of
     * every job launched here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate + PlayerErrorHandler(this))

    /**
     * False from each server start until STATE_READY; onPlayerError uses it to choose failover
     * over a banner, and selectServer only carries the position over once it is true.
     */
    var activeServerEverReady = false
    /**
     * Read only when buildExoPlayer runs, so a new mode takes effect on the next player build.
     */
    var currentBufferMode = services.prefs.prefs.value.bufferMode
    /**
     * Whole seconds; playServerAt starts at pendingResumeSec * 1000 ms only while resumeApplied is
     * false, e.g. 754 starts the stream at 754000 ms.
     */
    var pendingResumeSec = 0L
    /**
     * Set true by STATE_READY, so the saved position is used for the first start only; later
     * starts begin at 0 unless selectServer re-arms it.
     */
    var resumeApplied = true
    /**
     * The preferred height string such as "1080p", or "auto"; applyQualityConstraints turns it
     * into the height cap.
     */
    var lastQualityPref = services.prefs.prefs.value.qualityPref
    /**
     * True when the user picked auto in the quality sheet, which lifts the height cap even when
     * lastQualityPref names a height.
     */
    var manualAutoQualitySelected = lastQualityPref == "auto"
    var manualQualityOverride = false
    /**
     * Has the form "group:track" built in publishTracks, e.g. "0:2" is track 2 of track group 0.
     */
    var manualSelectedTrackId: String? = null
    /**
     * Bumped by closePlayer and by every selectServer; each TorrentStopAll job gets the value
     * current at its launch.
     */
    var p2pSwitchSeq = 0L
    /**
     * The cues as loaded, before any rate or offset; every re-bake starts from these.
     */
    var rawSubtitleCues: List<SubtitleCue> = emptyList()
    /**
     * rawSubtitleCues with the saved or acoustic rate and offset applied; updateSubtitleTextForSec
     * looks only in this list.
     */
    var bakedSubtitleCues: List<SubtitleCue> = emptyList()
    /**
     * Only one subtitle load runs at a time: each loader cancels this job before starting its own.
     */
    var subJob: Job? = null

    /**
     * Tracks the resolver returned with the streams; loadSubtitlesAndAutoSync passes them to the
     * search and falls back to them when the search throws.
     */
    private var providerSubtitles: List<SubtitleTrack> = emptyList()
    /**
     * Used for the subtitle search when the opened item has no IMDb id.
     */
    private var imdbFromServers: String? = null
    /**
     * Stream indices that failed in this session; attemptServerFailover skips them, and retry and
     * stopSession clear the set.
     */
    private val failedServers = mutableSetOf<Int>()
    /**
     * Bumped by selectServer and selectSubtitle; a background acoustic result is applied only if
     * the value captured at its start still matches, so a result for an earlier server or track is
     * dropped.
     */
    private var serverSubSeq = 0
    /**
     * One job per kind of work; each is cancelled before its replacement launches, and stopSession
     * cancels all of them except toastJob.
     */
    private var resolveJob: Job? = null
    private var watchdogJob: Job? = null
    private var tickJob: Job? = null
    private var syncJob: Job? = null
    private var nextEpJob: Job? = null
    private var toastJob: Job? = null

    /**
     * A single instance shared by every player buildExoPlayer makes; it is removed from the old
     * player before that player is released.
     */
    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                Player.STATE_READY -> {
                    activeServerEverReady = true
                    // Marks the resume position as used, so a later server switch does not seek to
                    // it again unless selectServer re-arms it.
                    resumeApplied = true
                    _state.update { it.copy(isBuffering = false, errorBanner = null) }
                }
                Player.STATE_BUFFERING -> _state.update { it.copy(isBuffering = true) }
                // Saves progress and may start the next-episode countdown.
                Player.STATE_ENDED -> onPlaybackEnded()
                else -> _state.update { it.copy(isBuffering = false) }
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _state.update { it.copy(isPlaying = isPlaying) }
        }

        // The pixel ratio lets the surface draw non-square pixels at their true shape.
        override fun onVideoSizeChanged(videoSize: VideoSize) {
            _state.update { it.copy(videoWidth = videoSize.width, videoHeight = videoSize.height, videoPixelRatio = videoSize.pixelWidthHeightRatio) }
        }

        // Rebuilds the quality and audio lists each time the track set changes, e.g. after a
        // server switch.
        override fun onTracksChanged(tracks: Tracks) = publishTracks(tracks)

        override fun onPlayerError(error: PlaybackException) {
            // A server that never played is replaced by the next one; a later failure is shown
            // and left to retry().
            if (!activeServerEverReady) {
                // attemptServerFailover adds the active index to failedServers, so this server is
                // not picked again until retry clears the set.
                attemptServerFailover("Server gagal — mencoba server lain")
            } else {
                // Failures after the first READY do not switch servers; the banner stays until
                // STATE_READY or retry clears it.
                _state.update { it.copy(errorBanner = "Pemutaran bermasalah (${error.errorCodeName}). Coba pilih server lain.", isBuffering = false) }
            }
        }
    }

    init {
        // A StateFlow hands its current value to a new collector first, so PrefsCollector runs
        // once at start and again on each later change; the collection ends when release cancels
        // the scope.
        scope.launch { services.prefs.prefs.collect(PrefsCollector(this@EnigmaPlayerController)) }
    }

    // region Player lifecycle
    fun buildExoPlayer() {
        // The listener is detached before release so callbacks from the old instance cannot reach
        // the state.
        player?.let {
            it.removeListener(listener)
            it.release()
        }
        // The four numbers are media3's min buffer, max buffer, buffer before playback starts and
        // buffer after a rebuffer, in milliseconds: 30 s, 120 s, 2.5 s and 5 s.
        val loadControl = if (currentBufferMode == "stable") {
            // Larger buffers: fewer stalls on slow or peer-to-peer servers
            DefaultLoadControl.Builder().setBufferDurationsMs(30_000, 120_000, 2_500, 5_000).build()
        } else {
            DefaultLoadControl.Builder().build()
        }
        val p = ExoPlayer.Builder(application, RenderersFactory(this, application))
            .setLoadControl(loadControl)
            .build()
        p.addListener(listener)
        player = p
        // A new revision tells the screen to bind its surface to the new instance held in player.
        _state.update { it.copy(playerRevision = it.playerRevision + 1) }
        // A new player starts from default track parameters, so the quality cap or manual pick is
        // applied again.
        applyQualityConstraints(lastQualityPref)
    }

    fun playServerAt(index: Int) {
        // An index outside the list does nothing; a missing player is built first.
        val cand = _state.value.streams.getOrNull(index) ?: return
        val p = player ?: run { buildExoPlayer(); player!! }
        // Reset before the new source loads, so an error before READY counts as a failed server.
        activeServerEverReady = false
        // The previous server's quality and audio lists are cleared; publishTracks fills them
        // again when the new tracks arrive.
        _state.update { it.copy(activeStreamIndex = index, isBuffering = true, errorBanner = null, qualityTracks = emptyList(), audioTracks = emptyList()) }
        // Each candidate's headers are sent with every request for its stream.
        val dataSource = OkHttpDataSource.Factory(services.http.playerOkHttpClient).setDefaultRequestProperties(cand.headers)
        // HLS is marked explicitly because its URL may not reveal the format; other kinds leave
        // the type to DefaultMediaSourceFactory.
        val exoItem = ExoMediaItem.Builder().setUri(cand.url)
            .apply { if (cand.kind == "hls") setMimeType(MimeTypes.APPLICATION_M3U8) }
            .build()
        val source = DefaultMediaSourceFactory(dataSource)
            .setLoadErrorHandlingPolicy(LoadErrorPolicy(this))
            .createMediaSource(exoItem)
        // With resume pending at 754 s this is 754000; once READY has set resumeApplied it is 0.
        val startMs = if (!resumeApplied && pendingResumeSec > 0) pendingResumeSec * 1000L else 0L
        p.setMediaSource(source, startMs)
        p.setPlaybackSpeed(_state.value.playbackSpeed) // the chosen speed holds on every server (1x for a new title)
        p.prepare()
        p.playWhenReady = true
        // Cleared so the live-ring sync only hears audio from this server.
        audioProcessor.clearRing()
        watchdogJob?.cancel()
        // The previous watchdog is cancelled, so only the latest server start is watched; it gets
        // the P2P flag and the index it was started for.
        watchdogJob = scope.launch { InitialBufferingWatchdog(cand.isP2P, this@EnigmaPlayerController, index)() }
    }

    fun attemptServerFailover(reason: String) {
        val st = _state.value
        // After closePlayer the session is gone, so a late failure does nothing.
        if (!st.isOpen) return
        failedServers += st.activeStreamIndex
        // Searches forward from the failed index, then wraps to the start; with 5 streams, active
        // 4 and failed {0, 4}, the forward range is empty and the wrap gives 1.
        val next = (st.activeStreamIndex + 1 until st.streams.size).firstOrNull { it !in failedServers }
            ?: st.streams.indices.firstOrNull { it !in failedServers }
        // Every index is in failedServers, so playback stops with a banner instead of cycling.
        if (next == null) {
            _state.update { it.copy(errorBanner = "Semua server gagal diputar. Coba lagi nanti.", isBuffering = false) }
            return
        }
        showToast(reason)
        selectServer(next)
    }

    fun retry() {
        val st = _state.value
        val item = st.mediaItem ?: return
        // Clearing the set gives every server another chance.
        failedServers.clear()
        _state.update { it.copy(errorBanner = null) }
        // No streams means the resolve found none, so the whole title is resolved again; otherwise
        // PlayerErrorRetry gets the active index.
        if (st.streams.isEmpty()) openMedia(item, st.season, st.episode, st.mediaDetails)
        else PlayerErrorRetry(this, st.activeStreamIndex).retry()
    }

    /** A one-off message, cleared after 2.8 s; a newer one gets its full time. */
    private fun showToast(msg: String) {
        // Cancelling the old timer stops it from clearing the newer message early.
        toastJob?.cancel()
        _state.update { it.copy(toastMessage = msg) }
        toastJob = scope.launch {
            delay(2800L)
            _state.update { it.copy(toastMessage = null) }
        }
    }

    fun pausePlayback() {
        // Saving on pause keeps the resume point current even if the screen is torn down without
        // closing.
        player?.pause()
        saveProgress()
    }

    fun closePlayer() {
        // Runs before stopSession and the state reset, while the open item and the player position
        // are still there to save.
        saveProgress()
        stopSession()
        // Only playerRevision survives, since the same player instance stays for the next
        // openMedia.
        _state.value = PlayerUiState(playerRevision = _state.value.playerRevision)
        // The bump drops any stop still waiting from an earlier server switch; this stop carries
        // the new number.
        val gen = ++p2pSwitchSeq
        scope.launch { TorrentStopAll(gen, this@EnigmaPlayerController)() }
    }

    fun release() {
        closePlayer()
        // closePlayer only stops the player; the instance itself is freed here.
        player?.release()
        player = null
        scope.cancel()
    }

    private fun stopSession() {
        // toastJob is left running, so a message can outlive the session for its 2.8 s.
        listOf(resolveJob, watchdogJob, tickJob, syncJob, nextEpJob, subJob).forEach { it?.cancel() }
        // stop plus clearMediaItems leave the player reusable for the next title without
        // rebuilding it.
        player?.stop()
        player?.clearMediaItems()
        rawSubtitleCues = emptyList()
        bakedSubtitleCues = emptyList()
        failedServers.clear()
        audioProcessor.clearRing()
    }

    /** Resume position and history entry for what is open, from the player's position. */
    private fun saveProgress() {
        val st = _state.value
        val item = st.mediaItem ?: return
        val p = player ?: return
        // Nothing is saved while no server list exists, e.g. during the resolve or after it found
        // none.
        if (!st.isOpen || st.streams.isEmpty()) return
        // Integer division drops the fraction: 65999 ms is saved as 65 s.
        val posSec = p.currentPosition / 1000L
        // An unknown duration, as before the stream is prepared, is stored as 0.
        val durSec = if (p.duration == C.TIME_UNSET) 0L else p.duration / 1000L
        services.prefs.saveResumePosition(item.id, item.type, st.season, st.episode, posSec)
        services.prefs.saveToHistory(item, st.season, st.episode, posSec, durSec)
    }
    // endregion

    // region Opening media and episodes
    fun openMedia(openedItem: MediaItem, season: Int, episode: Int, details: MediaDetails?) {
        // Items from the rails and search carry no IMDb id; the details hold it for the sources.
        val item = if (openedItem.imdbId == null && details?.imdbId != null) openedItem.copy(imdbId = details.imdbId) else openedItem
        // Must come before stopSession and the state reset below, or the previous title's position
        // would be lost.
        if (_state.value.isOpen) saveProgress()
        stopSession()
        val prefs = services.prefs.prefs.value
        // Resume positions are kept per item, type, season and episode, so each episode resumes on
        // its own.
        pendingResumeSec = services.prefs.getResumePosition(item.id, item.type, season, episode)
        // With no saved position the first server simply starts at 0.
        resumeApplied = pendingResumeSec <= 0L
        activeServerEverReady = false
        // The whole state is replaced, so countdown, tracks, errors and subtitle fields of the
        // previous title are all reset.
        _state.value = PlayerUiState(
            isOpen = true,
            isLoadingServers = true,
            title = details?.title ?: item.title,
            episodeLabel = if (item.type == "movie") "" else "S$season • E$episode",
            mediaItem = item,
            mediaDetails = details,
            season = season,
            episode = episode,
            episodes = details?.episodes.orEmpty(),
            subtitleEnabled = prefs.subPriority != "off",
            playerRevision = _state.value.playerRevision,
        )
        // The existing player is reused across titles and only built when none exists.
        if (player == null) buildExoPlayer()
        resolveJob = scope.launch {
            val payload = services.streamAggregator.resolveStreams(item, season, episode)
            if (payload.streams.isEmpty()) {
                // Stays open with the banner; retry sees the empty list and resolves again.
                _state.update { it.copy(isLoadingServers = false, errorBanner = "Tidak ada server yang tersedia untuk judul ini.") }
                return@launch
            }
            providerSubtitles = payload.subtitles
            imdbFromServers = payload.imdbId
            _state.update { it.copy(isLoadingServers = false, streams = payload.streams, subtitleTracks = payload.subtitles) }
            // The first server in the resolver's order is tried first; failures walk on through
            // attemptServerFailover.
            playServerAt(0)
            // A hardsubbed first server turns soft subtitles off and skips the load; otherwise the
            // load follows the subtitle priority read when the title was opened.
            if (isHardsub(payload.streams[0])) _state.update { it.copy(subtitleEnabled = false) }
            else if (prefs.subPriority != "off") loadSubtitlesAndAutoSync()
        }
        // Starts before the resolve finishes; each tick does nothing until a player is present and
        // the state is open.
        startTicker()
    }

    fun attachMediaDetails(details: MediaDetails) {
        _state.update {
            // Ignored once the player is closed; an empty episode list keeps the one already
            // shown.
            if (!it.isOpen) it else it.copy(mediaDetails = details, title = details.title, episodes = details.episodes.ifEmpty { it.episodes })
        }
    }

    fun switchEpisode(season: Int, episode: Int) {
        val st = _state.value
        val item = st.mediaItem ?: return
        // Goes through openMedia, so the current episode's progress is saved and the session
        // restarts with that episode's own resume point.
        openMedia(item, season, episode, st.mediaDetails)
    }

    /** The episode sheet passes the episode only; the season stays the open one. */
    fun switchEpisode(episode: Int) = switchEpisode(_state.value.season, episode)

    fun playNextEpisode() {
        val st = _state.value
        // The episode offered by the countdown comes first; otherwise the next released episode is
        // looked up, and with neither nothing happens.
        val next = st.nextEpisodeAvailable ?: nextReleasedEpisode(st) ?: return
        switchEpisode(st.season, next.episodeNumber)
    }

    fun cancelNextEpisode() {
        nextEpJob?.cancel()
        // Clearing nextEpisodeAvailable also stops a later playNextEpisode from using the offered
        // episode.
        _state.update { it.copy(nextEpCountdownSec = null, nextEpisodeAvailable = null) }
    }

    private fun nextReleasedEpisode(st: PlayerUiState) =
        st.episodes.firstOrNull { it.episodeNumber == st.episode + 1 && it.released }

    private fun onPlaybackEnded() {
        saveProgress()
        val st = _state.value
        val next = nextReleasedEpisode(st)
        // Without a released next episode or with auto-next turned off, playback just stays ended.
        if (next == null || !services.prefs.prefs.value.autoNextEp) return
        nextEpJob?.cancel()
        nextEpJob = scope.launch {
            // Ten steps of one second, so the next episode opens about 10 s after the end unless
            // cancelNextEpisode runs.
            for (sec in 10 downTo 1) {
                _state.update { it.copy(nextEpCountdownSec = sec, nextEpisodeAvailable = next) }
                delay(1_000L)
            }
            playNextEpisode()
        }
    }
    // endregion

    // region Controls
    fun togglePlayPause() {
        val p = player ?: return
        if (p.isPlaying) p.pause() else p.play()
    }

    fun seekBy(deltaMs: Long) {
        val p = player ?: return
        // Clamped at 0 only: at 4000 ms a -10000 ms jump seeks to 0; the upper end is left to the
        // player.
        p.seekTo((p.currentPosition + deltaMs).coerceAtLeast(0L))
    }

    fun setPlaybackSpeed(speed: Float) {
        player?.setPlaybackSpeed(speed)
        // Kept in the state so playServerAt applies it again to every server.
        _state.update { it.copy(playbackSpeed = speed) }
    }

    /** 0 fits the picture in the screen, 1 covers it (cropped), 2 fills it (stretched). */
    fun setResizeMode(mode: Int) {
        // zoomToFill is true for both cover and stretch.
        _state.update { it.copy(resizeMode = mode, zoomToFill = mode != 0) }
    }

    fun skipIntro() {
        val end = currentCandidate()?.introEndSec ?: return
        // The marker is in seconds: 85.5 seeks to 85500 ms.
        player?.seekTo((end * 1000).toLong())
    }

    fun skipOutro() {
        val st = _state.value
        // When a released next episode exists, skipping the outro opens it instead of seeking.
        if (nextReleasedEpisode(st) != null) {
            playNextEpisode()
            return
        }
        val end = currentCandidate()?.outroEndSec ?: return
        player?.seekTo((end * 1000).toLong())
    }

    fun selectServer(index: Int) {
        val st = _state.value
        val next = st.streams.getOrNull(index) ?: return
        val prev = st.streams.getOrNull(st.activeStreamIndex)
        val posMs = player?.currentPosition ?: 0L
        // Only a server that has played for at least 3 s passes its position on: at 125400 ms the
        // next server starts at 125 s. Before READY the earlier resume setting is left as it was,
        // so a failover during the first start still resumes.
        if (activeServerEverReady && posMs >= 3_000L) {
            pendingResumeSec = posMs / 1000L
            resumeApplied = false
        }
        // A newer switch bumps the sequence, so a stop still waiting is dropped.
        val gen = ++p2pSwitchSeq
        // Leaving a P2P server for a non-P2P one stops the torrents; between two P2P servers none
        // are stopped here.
        if (prev?.isP2P == true && !next.isP2P) scope.launch { TorrentStopAll(gen, this@EnigmaPlayerController)() }
        playServerAt(index)
        // Hardsubbed video shows its own text; SelectServerSubtitleCheck turns soft ones back on
        if (isHardsub(next)) _state.update { it.copy(subtitleEnabled = false, activeSubtitleText = "") }
        // Bumped after playServerAt so acoustic results still pending for the previous server are
        // dropped.
        serverSubSeq++
        val subCheck = SelectServerSubtitleCheck(isHardsub(next), prev != null && isHardsub(prev), this, next, serverSubSeq)
        scope.launch { subCheck() }
    }

    fun selectQuality(option: VideoQualityTrackOption?) {
        // A null option means auto: both manual flags and the id are reset before the constraints
        // are rebuilt.
        manualAutoQualitySelected = option == null
        manualQualityOverride = option != null
        manualSelectedTrackId = option?.id
        applyQualityConstraints(lastQualityPref)
        _state.update { st -> st.copy(selectedAutoQuality = option == null, qualityTracks = st.qualityTracks.map { it.copy(isSelected = it.id == option?.id) }) }
    }

    fun applyQualityConstraints(pref: String) {
        val p = player ?: return
        // Video overrides are cleared first, so each call starts from the height cap alone.
        val builder = p.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO)
        // Finds the video group whose index matches the id's part before the colon; after a server
        // switch the id may match none.
        val group = p.currentTracks.groups.withIndex().firstOrNull { (gi, g) ->
            g.type == C.TRACK_TYPE_VIDEO && manualSelectedTrackId?.substringBefore(':') == gi.toString()
        }
        // A manual pick whose group is gone falls through to the height cap below.
        if (manualQualityOverride && group != null) {
            // The size cap is lifted so it cannot filter out the chosen track.
            builder.setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)
                .setOverrideForType(TrackSelectionOverride(group.value.mediaTrackGroup, manualSelectedTrackId!!.substringAfter(':').toInt()))
        } else {
            // "1080p" caps the height at 1080; "auto" (or a deliberate auto pick) lifts the cap.
            val maxH = if (manualAutoQualitySelected) null else pref.removeSuffix("p").toIntOrNull()
            // With "1080p" the cap is 1080 pixels high; "auto" does not parse, so maxH is null and
            // no cap applies.
            builder.setMaxVideoSize(Int.MAX_VALUE, maxH ?: Int.MAX_VALUE)
        }
        p.trackSelectionParameters = builder.build()
    }

    fun selectAudioTrack(option: AudioTrackOption) {
        val p = player ?: return
        // An option from an older track list whose group index is gone does nothing.
        val group = p.currentTracks.groups.getOrNull(option.groupIndex) ?: return
        // setOverrideForType replaces any earlier audio override, so only one chosen audio track
        // is held.
        p.trackSelectionParameters = p.trackSelectionParameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, option.trackIndex))
            .build()
    }

    private fun publishTracks(tracks: Tracks) {
        val quality = mutableListOf<VideoQualityTrackOption>()
        val audio = mutableListOf<AudioTrackOption>()
        // Ids are "group:track", the form applyQualityConstraints takes apart again.
        tracks.groups.forEachIndexed { gi, g ->
            for (ti in 0 until g.length) {
                val f = g.getTrackFormat(ti)
                when (g.type) {
                    // Video formats without a known height are left out of the quality list.
                    C.TRACK_TYPE_VIDEO -> if (f.height > 0) quality += VideoQualityTrackOption(
                        id = "$gi:$ti", label = "${f.height}p", width = f.width, height = f.height,
                        bitrate = f.bitrate, groupIndex = gi, trackIndex = ti, isSelected = g.isTrackSelected(ti),
                    )
                    C.TRACK_TYPE_AUDIO -> audio += AudioTrackOption(
                        id = "$gi:$ti", label = f.label ?: f.language ?: "Audio ${audio.size + 1}", language = f.language.orEmpty(),
                        groupIndex = gi, trackIndex = ti, isSelected = g.isTrackSelected(ti),
                    )
                }
            }
        }
        // Tallest first; equal heights by bitrate, then the playing track first, one per height
        val sorted = quality.sortedWith(SelectedTieBreakComparator(BitrateTieBreakComparator(VideoQualityHeightDescending())))
            .distinctBy { it.height }
        // Auto shows as selected unless the user made a manual pick.
        _state.update { it.copy(qualityTracks = sorted, audioTracks = audio, selectedAutoQuality = !manualQualityOverride) }
    }

    private fun startTicker() {
        tickJob?.cancel()
        tickJob = scope.launch {
            // Runs every 250 ms until cancelled, driving the position, the intro and outro
            // buttons, the stats HUD and the subtitle text.
            while (isActive) {
                val p = player
                if (p != null && _state.value.isOpen) {
                    val pos = p.currentPosition
                    val sec = pos / 1000.0
                    // -1.0 marks a paused playhead for the audio processor.
                    audioProcessor.updatePlayhead(if (p.isPlaying) sec else -1.0)
                    val cand = currentCandidate()
                    // Half-open windows: with an intro from 30 to 90 s, second 45 is inside and
                    // second 90 is not; an intro needs both ends.
                    val inIntro = cand?.introStartSec != null && cand.introEndSec != null && sec >= cand.introStartSec && sec < cand.introEndSec
                    // An outro with no end runs to the end of the stream.
                    val inOutro = cand?.outroStartSec != null && sec >= cand.outroStartSec && sec < (cand.outroEndSec ?: Double.MAX_VALUE)
                    // With auto-skip on, the first tick inside the intro seeks to its end, e.g. to
                    // 90000 ms.
                    if (inIntro && services.prefs.prefs.value.autoSkipIntro) skipIntro()
                    _state.update {
                        it.copy(
                            currentPositionMs = pos,
                            durationMs = if (p.duration == C.TIME_UNSET) 0L else p.duration,
                            bufferedPositionMs = p.bufferedPosition,
                            showSkipIntro = inIntro,
                            showSkipOutro = inOutro,
                            statsHudText = if (services.prefs.prefs.value.statsHud && cand != null) statsHud(p, cand, it) else "",
                        )
                    }
                    // Called every tick so cues change within 250 ms of their times.
                    updateSubtitleTextForSec(sec)
                }
                delay(250L)
            }
        }
    }

    /** The stats HUD: the active server, the picture size and bitrate (decoded, else probed) and the buffer ahead. */
    private fun statsHud(p: ExoPlayer, cand: StreamCandidate, st: PlayerUiState): String {
        // The decoded size from onVideoSizeChanged wins; before the first frame the candidate's
        // probed size is shown.
        val (w, h) = if (st.videoWidth > 0) st.videoWidth to st.videoHeight else cand.width to cand.height
        val bitrate = p.videoFormat?.bitrate?.takeIf { it > 0 } ?: cand.bitrateBps
        // Time buffered ahead: 95000 ms buffered at 80000 ms gives 15.0.
        val buffer = (p.bufferedPosition - p.currentPosition).coerceAtLeast(0L) / 1000.0
        // The bitrate is in bits per second, so 4500000 shows as 4500 kbps.
        return "Server: ${cand.name} (${cand.provider})\nVideo: ${w}x$h • ${bitrate / 1000} kbps\nBuffer: ${"%.1f".format(buffer)} d"
    }

    /**
     * Null before the servers resolve or when the index is out of range.
     */
    private fun currentCandidate(): StreamCandidate? = _state.value.let { it.streams.getOrNull(it.activeStreamIndex) }

    /** Otakudesu's files ("…, Sub Indo)") carry their Indonesian subtitles in the picture. */
    private fun isHardsub(c: StreamCandidate) = c.name.contains("Sub Indo", ignoreCase = true) || c.name.contains("hardsub", ignoreCase = true)
    // endregion

    // region Subtitles
    fun loadSubtitlesAndAutoSync() {
        val st = _state.value
        val item = st.mediaItem ?: return
        // Captured before launching, so an acoustic result from this load is dropped if a server
        // switch or a manual pick follows.
        val seq = serverSubSeq
        subJob?.cancel()
        subJob = scope.launch {
            _state.update { it.copy(subtitleLoading = true) }
            // Anime whose details give the format "movie" is searched as a movie.
            val isAnimeMovie = item.type == "anime" && st.mediaDetails?.format.equals("movie", ignoreCase = true)
            val tracks = runCatching {
                services.subtitleRepo.searchSubtitlesResult(
                    item.type, isAnimeMovie, item.imdbId ?: imdbFromServers, st.season, st.episode,
                    item.title, providerSubtitles, st.mediaDetails?.originalTitle, item.year,
                )
            }.getOrDefault(providerSubtitles)
            _state.update { it.copy(subtitleTracks = tracks) }
            // Tracks in the priority's language first (English for "en", else Indonesian): the
            // first that loads with enough cues wins, else the first of them
            val preferIndo = services.prefs.prefs.value.subPriority != "en"
            // At most four tracks of the preferred language are prefetched; prefetched maps each
            // URL that loaded well to its cues.
            val preferredPool = tracks.filter { it.isIndo == preferIndo }.take(4)
            val prefetched = PrefetchSubtitles(preferredPool, this@EnigmaPlayerController).run(this)
            val pick = preferredPool.firstOrNull { it.url in prefetched }
            // If none of the preferred tracks prefetched, the first preferred one is still loaded,
            // and with no preferred tracks the first of any language.
            val track = pick ?: preferredPool.firstOrNull() ?: tracks.firstOrNull()
            if (track == null) {
                _state.update { it.copy(subtitleLoading = false) }
                return@launch
            }
            // A prefetched pick reuses its cues; the fallback track is loaded here.
            val cues = if (pick != null) prefetched.getValue(pick.url) else SubtitleCueLoader(this@EnigmaPlayerController, track).loadCues()
            applyCues(track, cues)
            val cand = currentCandidate()
            // Auto-loaded cues get the slow check, which waits 45 s of played audio on non-HLS
            // servers.
            if (cand != null && cues.isNotEmpty()) runBackgroundAcousticCheck(cand, cues, seq, fastCheck = false)
        }
    }

    fun selectSubtitle(track: SubtitleTrack?) {
        subJob?.cancel()
        syncJob?.cancel()
        // Null turns subtitles off: the cues are dropped and the text cleared, but subtitleEnabled
        // is left as it was.
        if (track == null) {
            rawSubtitleCues = emptyList()
            bakedSubtitleCues = emptyList()
            _state.update { it.copy(activeSubtitleTrack = null, activeSubtitleText = "", subtitleLoading = false) }
            return
        }
        // The bump drops any acoustic result from the earlier track.
        val seq = ++serverSubSeq
        subJob = scope.launch {
            _state.update { it.copy(subtitleLoading = true, subtitleEnabled = true) }
            val cues = SubtitleCueLoader(this@EnigmaPlayerController, track).loadCues()
            applyCues(track, cues)
            val cand = currentCandidate()
            // A track picked by hand gets the fast check, which waits 20 s of played audio on
            // non-HLS servers.
            if (cand != null && cues.isNotEmpty()) runBackgroundAcousticCheck(cand, cues, seq, fastCheck = true)
        }
    }

    fun setSubtitlesEnabled(enabled: Boolean) {
        _state.update { it.copy(subtitleEnabled = enabled) }
        // Refreshes the text now instead of waiting for the next tick.
        updateSubtitleTextForSec((player?.currentPosition ?: 0L) / 1000.0)
    }

    fun searchSubtitles(query: String) {
        val st = _state.value
        subJob?.cancel()
        subJob = scope.launch {
            _state.update { it.copy(subtitleLoading = true) }
            val found = services.subtitleRepo.searchSubtitlesByQuery(query, st.season, st.episode, st.mediaItem?.type != "movie")
            // Found tracks go first, so on a repeated URL the new search result is the one kept.
            _state.update { s -> s.copy(subtitleLoading = false, subtitleTracks = (found + s.subtitleTracks).distinctBy { it.url }) }
        }
    }

    fun loadLocalSubtitle(uri: Uri) {
        subJob?.cancel()
        subJob = scope.launch {
            _state.update { it.copy(subtitleLoading = true) }
            val cues = com.dorlalor.cinema.subtitle.loadLocalSubtitle(application.contentResolver, uri, services.subtitleRepo)
            // The URI string stands as the track's URL, so a saved offset stays tied to that file.
            val track = SubtitleTrack(url = uri.toString(), name = uri.lastPathSegment ?: "Lokal", label = "File Lokal", provider = "local", sourceType = "local", cueCount = cues.size)
            applyCues(track, cues)
        }
    }

    fun translateSubtitleToIndonesian() {
        val track = _state.value.activeSubtitleTrack ?: return
        subJob?.cancel()
        subJob = scope.launch {
            _state.update { it.copy(subtitleLoading = true) }
            // An empty cue list is passed as null.
            val cues = services.subtitleRepo.translateSubtitle(track, rawSubtitleCues.ifEmpty { null })
            if (cues.isEmpty()) {
                _state.update { it.copy(subtitleLoading = false) }
                // On failure the current cues stay active.
                showToast("Terjemahan gagal")
            } else {
                // The URL is unchanged, so the same sync key applies and the saved offset is baked
                // into the translated cues.
                applyCues(track.copy(lang = "id", isIndo = true, needsTranslation = false), cues)
            }
        }
    }

    /**
     * The hand offset: shows the cues [delaySec] later (earlier when negative) through the state's
     * offset, and keeps the shift with the title's saved offset, so the next load bakes it in.
     */
    fun shiftSubtitles(delaySec: Double) {
        val st = _state.value
        val track = st.activeSubtitleTrack ?: return
        val key = subSyncKey(st, track)
        // The saved offset grows by the delay and the lookup offset shrinks by it: with +0.5 a cue
        // at 10.0 s now shows at 10.5 s, and the next load bakes it to 10.5 with a lookup offset
        // of 0.
        val (off, rate) = services.prefs.getSubSyncOffset(key)
        services.prefs.saveSubSyncOffset(key, off + delaySec, rate)
        _state.update { it.copy(subtitleSyncOffsetSec = it.subtitleSyncOffsetSec - delaySec) }
        updateSubtitleTextForSec((player?.currentPosition ?: 0L) / 1000.0)
    }

    private fun subSyncKey(st: PlayerUiState, track: SubtitleTrack): String {
        val item = st.mediaItem ?: return ""
        // The key ties an offset to one episode and one track, so every track keeps its own
        // timing.
        return "${item.type}_${item.id}_${st.season}_${st.episode}|${track.url}"
    }

    /** Makes [cues] the active ones, baked with the offset and rate saved for this title and track. */
    private fun applyCues(track: SubtitleTrack, cues: List<SubtitleCue>) {
        val st = _state.value
        // Without a saved entry for this key the rate is 1.0 and the offset 0.0, so the cues pass
        // unchanged.
        val (off, rate) = services.prefs.getSubSyncOffset(subSyncKey(st, track))
        rawSubtitleCues = cues
        bakedSubtitleCues = bake(cues, rate, off)
        _state.update {
            it.copy(
                activeSubtitleTrack = track, subtitleLoading = false, subtitleSyncOffsetSec = 0.0, subtitleSyncRate = rate, subtitleBakedOffsetSec = off,
                acousticState = if (off != 0.0 || rate != 1.0) AcousticSyncState(status = "saved", text = "Offset tersimpan", offset = off, scale = rate) else AcousticSyncState(),
            )
        }
        // Shows the right cue at once instead of on the next tick.
        updateSubtitleTextForSec((player?.currentPosition ?: 0L) / 1000.0)
    }

    private fun bake(cues: List<SubtitleCue>, rate: Double, off: Double) =
        if (rate == 1.0 && off == 0.0) cues else cues.map { it.copy(start = it.start * rate + off, end = it.end * rate + off) }

    fun updateSubtitleTextForSec(sec: Double) {
        val st = _state.value
        // The lookup offset moves the time looked up, not the cues: -0.5 shows the cue at 10.0 s
        // when the player is at 10.5 s.
        val t = sec + st.subtitleSyncOffsetSec
        // The first cue covering t wins, so only one of two overlapping cues is shown; the end is
        // exclusive.
        val text = if (!st.subtitleEnabled) "" else bakedSubtitleCues.firstOrNull { t >= it.start && t < it.end }?.text.orEmpty()
        // The state is written only when the text changes, not on every tick.
        if (text != st.activeSubtitleText) _state.update { it.copy(activeSubtitleText = text) }
    }
    // endregion

    // region Acoustic sync
    fun runBackgroundAcousticCheck(cand: StreamCandidate, raw: List<SubtitleCue>, seq: Int, fastCheck: Boolean) {
        syncJob?.cancel()
        syncJob = scope.launch {
            // Cues already locked to this audio are only checked for drift
            val drift = _state.value.acousticState.status == "locked" && !(cand.kind == "hls" && !cand.isP2P)
            _state.update { it.copy(acousticState = it.acousticState.copy(status = "running", text = "Menganalisis audio…")) }
            val result = if (cand.kind == "hls" && !cand.isP2P) {
                // The current position is passed as the anchor for the HLS solve.
                val anchor = (player?.currentPosition ?: 0L) / 1000.0
                AcousticSyncTask(this@EnigmaPlayerController, cand.url, cand.headers, raw, cand, anchor).run()
            } else {
                // Live ring: wait for enough played audio (a fast check needs less)
                delay(if (fastCheck) 20_000L else 45_000L)
                val ring = audioProcessor.ringSnapshot()
                // Drift mode solves against the current state, which holds the cues already baked;
                // otherwise the ring is solved from scratch.
                if (drift) Tier2DriftSolve(this@EnigmaPlayerController, ring, _state.value)() else Tier2RawSolve(this@EnigmaPlayerController, ring)()
            }
            // A server switch or new track since the start bumps serverSubSeq, so this result is
            // dropped.
            if (seq == serverSubSeq) applyAcousticResult(result, drift)
        }
    }

    fun runAcousticSync() {
        val cand = currentCandidate() ?: return
        val raw = rawSubtitleCues
        // With no loaded cues there is nothing to match, so the run does not start.
        if (raw.isEmpty()) return
        syncJob?.cancel()
        syncJob = scope.launch {
            _state.update { it.copy(acousticState = it.acousticState.copy(status = "running", text = "Menganalisis audio…")) }
            val result = if (cand.kind == "hls" && !cand.isP2P) {
                AcousticSyncTask(this@EnigmaPlayerController, cand.url, cand.headers, raw, cand, (player?.currentPosition ?: 0L) / 1000.0).run()
            } else {
                // Uses whatever audio the ring holds now, without waiting.
                ManualAcousticSyncRingSolve(this@EnigmaPlayerController, raw, audioProcessor.ringSnapshot())()
            }
            // Unlike the background check, no sequence number is compared here, and the result is
            // always solved in full.
            applyAcousticResult(result, drift = false)
        }
    }

    private fun applyAcousticResult(result: AcousticSolveResult?, drift: Boolean) {
        val st = _state.value
        val track = st.activeSubtitleTrack
        // An unlocked or missing result, or no active track, marks the sync as failed and leaves
        // the cues as they are.
        if (result == null || !result.ok || !result.locked || track == null) {
            _state.update { it.copy(acousticState = it.acousticState.copy(status = "failed", text = "Audio belum terkunci")) }
            return
        }
        val label = AcousticSyncEngine.formatLabel(result.bestOffset, result.bestScale, result.bestR, result.isPiecewise)
        val state = AcousticSyncState(status = "locked", text = label, r = result.bestR, margin = result.margin, offset = result.bestOffset, scale = result.bestScale)
        if (drift) {
            // Drift on already baked cues: only the lookup offset moves
            _state.update { it.copy(subtitleSyncOffsetSec = it.subtitleSyncOffsetSec + result.bestOffset, acousticState = state) }
            return
        }
        // The acoustic scale and offset are turned into the rate and offset that bake uses.
        val (rate, off) = AcousticSyncEngine.acousticToBakeTransform(result.bestScale, result.bestOffset)
        // Re-baked from the raw cues, so hand shifts folded into the old baked cues are replaced.
        bakedSubtitleCues = bake(rawSubtitleCues, rate, off)
        // Overwrites this track's saved entry, so the next load starts from the acoustic result.
        services.prefs.saveSubSyncOffset(subSyncKey(st, track), off, rate)
        // The lookup offset goes back to 0 because the result is now baked into the cues.
        _state.update { it.copy(subtitleSyncOffsetSec = 0.0, subtitleSyncRate = rate, subtitleBakedOffsetSec = off, acousticState = state) }
    }
    // endregion
}
