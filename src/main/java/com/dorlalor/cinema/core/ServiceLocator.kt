/*
 * Builds one instance of each app service in dependency order, and all of them share one
 * EnigmaHttpClient and the application context. Later services take earlier ones as constructor
 * arguments: the proxy server needs the torrent engine, and the stream aggregator needs
 * extractors, nuvio and the proxy. warmUpAsync and clearAllRuntimeCaches run their background work
 * on one IO scope owned here.
 */
package com.dorlalor.cinema.core

import android.content.Context
import com.dorlalor.cinema.EnigmaApp
import com.dorlalor.cinema.core.network.AppUpdateChecker
import com.dorlalor.cinema.core.network.EnigmaHttpClient
import com.dorlalor.cinema.core.prefs.EnigmaPreferences
import com.dorlalor.cinema.data.CatalogRepository
import com.dorlalor.cinema.engine.Extractors
import com.dorlalor.cinema.engine.LocalMediaProxyServer
import com.dorlalor.cinema.engine.NuvioQuickJsRunner
import com.dorlalor.cinema.engine.StreamAggregator
import com.dorlalor.cinema.engine.TorrentEngine
import com.dorlalor.cinema.subtitle.AcousticSyncEngine
import com.dorlalor.cinema.subtitle.SubtitleRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ServiceLocator(context: Context) {

    val appContext: Context = context.applicationContext
    val prefs = EnigmaPreferences(appContext)

    /**
     * Created before the services below because they all take it; it is given the app cache
     * directory.
     */
    val http = EnigmaHttpClient(appContext.cacheDir)
    val updateChecker = AppUpdateChecker(http)
    val catalog = CatalogRepository(http)
    val extractors = Extractors(http)
    val nuvio = NuvioQuickJsRunner(appContext, http)
    val torrentEngine = TorrentEngine(appContext, http)
    val proxyServer = LocalMediaProxyServer(http, torrentEngine)
    val streamAggregator = StreamAggregator(http, extractors, nuvio, proxyServer)
    val subtitleRepo = SubtitleRepository(http)
    val acousticSync = AcousticSyncEngine(http, appContext.cacheDir)

    /**
     * SupervisorJob stops one failed launch from cancelling the scope, so later warm-ups and
     * torrent stops still run.
     */
    private val warmupScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun warmUpAsync() {
        warmupScope.launch {
            http.warmUpHosts(buildList {
                add("raw.githubusercontent.com")
                add("api.themoviedb.org")
                add("graphql.anilist.co")
                add("arm.haglund.dev")
                add("megaplay.buzz")
                add("enc-dec.app")
                add("kisskh.ovh")
                add("otakudesu.blog")
                add("torrentio.strem.fun")
                add("itorrents.org")
                add("subs5.strem.io")
                add("opensubtitles-v3.strem.io")
            })
            // Runs only after warmUpHosts returns, in the same coroutine.
            nuvio.warmUp()
        }
    }

    fun clearAllRuntimeCaches() {
        catalog.clearCache()
        extractors.clearCaches()
        nuvio.clearCache()
        streamAggregator.clearCache()
        subtitleRepo.clearCache()
        acousticSync.clearCache()
        proxyServer.clearCache()
        http.clearDnsCache()
        prefs.clearAppCache()
        // A failure to get the app instance or to clear Coil caches is swallowed, so the steps
        // after it still run.
        runCatching { EnigmaApp.instance.clearCoilCaches() }
        // Launched on the IO scope, so this method returns before the torrents stop.
        warmupScope.launch { runCatching { torrentEngine.stopAll() } }
    }
}
