// Stand-in plugin: waits, a second between checks, until the site says the title is ready.
var SITE = 'https://nuvio-site.example';

function sleep(ms) {
  return new Promise(function (resolve) { setTimeout(resolve, ms); });
}

async function getStreams(tmdbId, mediaType, season, episode) {
  for (;;) {
    var status = await (await fetch(SITE + '/status/' + tmdbId)).json();
    if (status.ready) {
      return [{ name: 'UHDMovies', title: status.title, url: status.url, quality: status.quality }];
    }
    await sleep(1000);
  }
}

module.exports = { getStreams: getStreams };
