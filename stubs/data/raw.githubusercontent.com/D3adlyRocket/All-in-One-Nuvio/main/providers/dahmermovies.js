// Stand-in plugin: the movie's page on nuvio-site.example (signed with an MD5 token), one stream
// per source link on it.
var cheerio = require('cheerio-without-node-native');
var CryptoJS = require('crypto-js');
var SITE = 'https://nuvio-site.example';

async function getStreams(tmdbId, mediaType, season, episode) {
  if (mediaType !== 'movie') return [];
  var token = CryptoJS.MD5(tmdbId + ':nuvio').toString();
  var res = await fetch(SITE + '/movie/' + tmdbId + '?token=' + token);
  if (!res.ok) return [];
  var $ = cheerio.load(await res.text());
  var title = $('h1').text();
  return $('a.source').map(function (i, el) {
    var quality = $(el).attr('data-quality');
    return { name: 'DahmerMovies', title: title + ' ' + quality, url: $(el).attr('href'), quality: quality };
  }).get();
}

module.exports = { getStreams: getStreams };
