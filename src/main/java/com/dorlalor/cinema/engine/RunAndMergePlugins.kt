/*
 * Runs a fixed list of repo/plugin pairs at the same time through the runner and merges the
 * results into one stream list and one subtitle list. The anime flag chooses which list runs.
 * runPluginJobs runs each pair under its own time limit, so a plugin that fails or times out is
 * dropped and the others' results stay. Streams are joined in pair order, and subtitles are kept
 * only once per URL.
 */
package com.dorlalor.cinema.engine

import com.dorlalor.cinema.core.model.StreamCandidate
import com.dorlalor.cinema.core.model.SubtitleTrack

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.coroutineScope

internal suspend fun runAndMergePlugins(
    isAnime: Boolean,
    runner: NuvioQuickJsRunner,
    tmdbId: String,
    mediaType: String,
    season: Int?,
    episode: Int?,
    origLang: String,
    expectedTitle: String,
    expectedYear: String,
): Pair<List<StreamCandidate>, List<SubtitleTrack>> {
    val pluginExceptionHandler: CoroutineExceptionHandler = CoroutineExceptionHandler { _, _ -> }
    // The order of this list sets the order of the merged streams. It also decides which track is
    // kept when two plugins report the same subtitle URL, because earlier pairs are added first.
    val pairs: List<Pair<String, String>> = if (isAnime) listOf(Pair("d3adly", "reanime"), Pair("d3adly", "kurage"), Pair("d3adly", "purstream")) else listOf(Pair("d3adly", "purstream"), Pair("yoruix", "castle"), Pair("yoruix", "4khdhub"), Pair("yoruix", "streamflix"), Pair("d3adly", "uhdmovies"), Pair("d3adly", "dahmermovies"), Pair("d3adly", "vidrock"))

    val pair: Pair<List<Pair<List<StreamCandidate>, List<SubtitleTrack>>>, List<SubtitleTrack>> = coroutineScope {
        runPluginJobs(pairs, pluginExceptionHandler, runner, tmdbId, mediaType, season, episode, origLang, expectedTitle, isAnime, expectedYear)
    }
    val tasks: List<Pair<List<StreamCandidate>, List<SubtitleTrack>>> = pair.first
    val vidlinkSubtitles: List<SubtitleTrack> = pair.second
    val streams: ArrayList<StreamCandidate> = ArrayList<StreamCandidate>()
    for (task in tasks) {
        streams.addAll(task.first)
    }
    val pluginSubtitles: ArrayList<SubtitleTrack> = ArrayList<SubtitleTrack>()
    for (task in tasks) {
        pluginSubtitles.addAll(task.second)
    }
    // Keep only the first subtitle track seen for each URL
    val seenUrls: HashSet<String?> = HashSet<String?>()
    val uniqueSubtitles: ArrayList<SubtitleTrack> = ArrayList<SubtitleTrack>()
    // Plugin subtitles come before the second list, so the plugin track wins when a URL appears in
    // both. A null URL is also kept only once.
    for (subtitleTrack in pluginSubtitles + vidlinkSubtitles) {
        if (seenUrls.add(subtitleTrack.url)) {
            uniqueSubtitles.add(subtitleTrack)
        }
    }
    return Pair(streams, uniqueSubtitles)
}
