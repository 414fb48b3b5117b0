// Stand-in plugin: the site's JSON API; its error pages are HTML, so a title the API lacks
// makes JSON.parse throw.
var SITE = 'https://nuvio-site.example';

async function getStreams(tmdbId, mediaType, season, episode) {
  var res = await fetch(SITE + '/api/' + mediaType + '/' + tmdbId);
  var data = JSON.parse(await res.text());
  return data.files.map(function (f) {
    return { name: 'StreamFlix', title: data.title + ' ' + f.quality, url: SITE + f.path, quality: f.quality,
      headers: { Referer: SITE + '/' } };
  });
}

module.exports = { getStreams: getStreams };
