/*
 * Stand-in for torrentio.strem.fun (Stremio torrent addon): /sort=seeders/stream/movie|series/ID.json
 * lists the torrents of stubs/data/streams.json for an IMDb id (series: imdb:season:episode),
 * most seeders first, each with its trackers as "tracker:" sources.
 */
package stubs

import org.json.JSONArray
import org.json.JSONObject

object TorrentioStub : StubHost {
    private val stream = Regex("^/sort=seeders/stream/(movie|series)/([^/]+)\\.json$")

    override fun handle(request: StubRequest): StubResponse? {
        val m = stream.find(request.path) ?: return null
        val torrents = StreamsData.json.getJSONObject("torrents").optJSONArray(m.groupValues[2])
        val seeds = { t: JSONObject -> Regex("👤 (\\d+)").find(t.getString("title"))?.groupValues?.get(1)?.toInt() ?: 0 }
        val list = StreamsData.objects(torrents).sortedByDescending(seeds).map { t ->
            JSONObject(t.toString()).put("sources", JSONArray()
                .put("tracker:udp://tracker.opentrackr.org:1337/announce").put("dht:${t.getString("infoHash")}"))
                .put("behaviorHints", JSONObject().put("bingeGroup", "torrentio|${t.getString("name").substringAfter('\n')}"))
        }
        return StubResponse(JSONObject().put("streams", JSONArray(list)).toString())
    }
}
