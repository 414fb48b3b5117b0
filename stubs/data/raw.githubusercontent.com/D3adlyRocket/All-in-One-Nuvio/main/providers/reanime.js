// Stand-in plugin: looks the title up on TMDB under the media type it is handed, then asks the
// site's JSON API for its files under that type.
var SITE = 'https://nuvio-site.example';

async function getStreams(tmdbId, mediaType, season, episode) {
  var info = await (await fetch('https://api.themoviedb.org/3/' + mediaType + '/' + tmdbId)).json();
  var title = info.title || info.name;
  if (!title) return [];
  var data = await (await fetch(SITE + '/api/' + mediaType + '/' + tmdbId)).json();
  return data.files.map(function (f) {
    return { name: 'ReAnime', title: title + ' ' + f.quality, url: SITE + f.path, quality: f.quality };
  });
}

module.exports = { getStreams: getStreams };
