/*
 * Builds a MediaDetails for one movie or TV title from two detail JSON payloads, fetched from
 * urlId and urlEn, plus a season payload when the title is TV. All fetches start concurrently in
 * the given scope before any is awaited. The urlId result is the primary source and the urlEn
 * result fills its gaps: text fields take the first non-blank value along a fixed fallback chain,
 * while numeric and list fields prefer the English payload. Episodes, recommendations and the age
 * rating are parsed by CatalogRepository helpers.
 */
package com.dorlalor.cinema.data

import com.dorlalor.cinema.core.model.CastMember
import com.dorlalor.cinema.core.model.MediaDetails
import com.dorlalor.cinema.core.model.SeasonItem
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

private const val TMDB_IMAGE_BASE_W500 = "https://image.tmdb.org/t/p/w500"
private const val TMDB_IMAGE_BASE_W1280 = "https://image.tmdb.org/t/p/w1280"
private const val TMDB_IMAGE_BASE_W185 = "https://image.tmdb.org/t/p/w185"

internal suspend fun loadMediaDetails(
	repository: CatalogRepository,
	scope: CoroutineScope,
	tmdbType: String,
	season: Int,
	type: String,
	id: String,
	urlId: String,
	urlEn: String,
): MediaDetails? {
	// All requests are launched before the first await, so their latency overlaps even though the
	// results are awaited one after another.
	val idDeferred = scope.async { repository.fetchIndonesianDetailsJson(urlId) }
	val enDeferred = scope.async { repository.fetchEnglishDetailsJson(urlEn) }
	// Only a tmdbType of "tv" starts a season request; for any other value seasonDeferred stays
	// null and episodes end up empty.
	val seasonDeferred = if (tmdbType == "tv") {
		scope.async { repository.fetchSeasonDetailsPair(id, season) }
	} else {
		null
	}

	val idJson = idDeferred.await()
	val enJson = enDeferred.await()
	// When both detail fetches return null, the function returns null here, and a started season
	// request is never awaited.
	val primary = idJson ?: enJson ?: return null
	// enriched is the English payload when present and the primary payload otherwise, so it is
	// never null.
	val enriched = enJson ?: primary

	val titleA = CatalogRepository.cleanStr(primary, "title")
		.ifBlank { CatalogRepository.cleanStr(primary, "name") }
	val titleB = CatalogRepository.cleanStr(enJson, "title")
		.ifBlank { CatalogRepository.cleanStr(enJson, "name") }
	// Prefer the primary title when it is mostly Latin script; otherwise use the English one if it is Latin.
	val aIsLatin = titleA.count { it in 'a'..'z' || it in 'A'..'Z' } >=
		titleA.count { it.code > 127 && it.isLetter() } &&
		Regex("[a-zA-Z]{2,}").containsMatchIn(titleA)
	val bIsLatin = Regex("[a-zA-Z]{2,}").containsMatchIn(titleB)
	// With titleA "東京 Story" there are 5 Latin letters against 2 non-ASCII letters, and "Story"
	// matches the regex, so titleA wins. With "東京" alone, titleB is used if it has two consecutive
	// Latin letters, and titleA is kept otherwise.
	val displayTitle = when {
		titleA.isBlank() -> titleB
		aIsLatin -> titleA
		bIsLatin -> titleB
		else -> titleA
	}
	val originalTitle = CatalogRepository.cleanStr(primary, "original_title")
		.ifBlank { CatalogRepository.cleanStr(primary, "original_name") }
		.ifBlank { CatalogRepository.cleanStr(enJson, "original_title") }
		.ifBlank { CatalogRepository.cleanStr(enJson, "original_name") }
	val tagline = CatalogRepository.cleanStr(primary, "tagline")
		.ifBlank { CatalogRepository.cleanStr(enJson, "tagline") }
	val synopsis = CatalogRepository.cleanStr(primary, "overview")
		.ifBlank { CatalogRepository.cleanStr(enJson, "overview") }
	val backdropPath = CatalogRepository.cleanStr(primary, "backdrop_path")
		.ifBlank { CatalogRepository.cleanStr(enJson, "backdrop_path") }
	val posterPath = CatalogRepository.cleanStr(primary, "poster_path")
		.ifBlank { CatalogRepository.cleanStr(enJson, "poster_path") }
	val dateStr = CatalogRepository.cleanStr(primary, "release_date")
		.ifBlank { CatalogRepository.cleanStr(primary, "first_air_date") }
		.ifBlank { CatalogRepository.cleanStr(enJson, "release_date") }
		.ifBlank { CatalogRepository.cleanStr(enJson, "first_air_date") }
	// "2023-05-01" gives "2023", and an empty date gives "".
	val year = dateStr.take(4)
	// A positive vote_average from enriched wins, then the one from primary. Zero or NaN in both
	// yields "". For example, 7.46 becomes "7.5", and Locale.US keeps the dot separator.
	val rating = (enriched.optDouble("vote_average", 0.0).takeIf { !it.isNaN() && it > 0 }
		?: primary.optDouble("vote_average", 0.0))
		.takeIf { !it.isNaN() && it > 0 }
		?.let { String.format(Locale.US, "%.1f", it) }
		.orEmpty()
	// Defaults to "en" when neither payload names an original language.
	val originalLanguage = CatalogRepository.cleanStr(enriched, "original_language")
		.ifBlank { CatalogRepository.cleanStr(primary, "original_language") }
		.ifBlank { "en" }
	// A candidate counts only if it starts with "tt", and if none does, imdbId is null.
	val imdbId = CatalogRepository.cleanStr(primary.optJSONObject("external_ids"), "imdb_id")
		.takeIf { it.startsWith("tt") }
		?: CatalogRepository.cleanStr(enJson?.optJSONObject("external_ids"), "imdb_id")
			.takeIf { it.startsWith("tt") }
		?: CatalogRepository.cleanStr(primary, "imdb_id")
			.takeIf { it.startsWith("tt") }
	// A movie runtime of 124 gives "124 Menit". TV uses only the first episode_run_time entry, so
	// [45, 50] gives "45 Min/Ep", and zero or missing gives "".
	val runtime = if (tmdbType == "movie") {
		val minutes = enriched.optInt("runtime", 0).takeIf { it > 0 }
			?: primary.optInt("runtime", 0).takeIf { it > 0 }
		if (minutes != null) "$minutes Menit" else ""
	} else {
		val eps = enriched.optJSONArray("episode_run_time")
		val min = if (eps != null && eps.length() > 0) eps.optInt(0) else 0
		if (min > 0) "$min Min/Ep" else ""
	}
	// The whole genres array comes from one payload, enriched first, and the two payloads are
	// never merged.
	val genresArray = enriched.optJSONArray("genres") ?: primary.optJSONArray("genres")
	val genres = buildList {
		for (i in 0 until (genresArray?.length() ?: 0)) {
			val g = genresArray?.optJSONObject(i) ?: continue
			// A known genre id overrides the payload's own name, and blank names are dropped.
			val gName = CatalogRepository.TMDB_GENRE_ID_MAP[g.optInt("id")]
				?: CatalogRepository.cleanStr(g, "name")
			if (gName.isNotBlank()) add(gName)
		}
	}
	val creditsObj = enriched.optJSONObject("credits")
	val castArray = creditsObj?.optJSONArray("cast")
	val cast = buildList {
		// At most the first 12 cast entries are kept, and a photo URL is built only from a
		// profile_path that starts with "/".
		for (i in 0 until minOf(12, castArray?.length() ?: 0)) {
			castArray?.optJSONObject(i)?.let { castObj ->
				val profilePath = CatalogRepository.cleanStr(castObj, "profile_path")
				add(
					CastMember(
						name = CatalogRepository.cleanStr(castObj, "name"),
						character = CatalogRepository.cleanStr(castObj, "character"),
						profileUrl = if (profilePath.startsWith("/")) "$TMDB_IMAGE_BASE_W185$profilePath" else "",
					),
				)
			}
		}
	}
	val today = repository.todayIso()
	val seasons = if (tmdbType == "tv") {
		val seasonsArr = enriched.optJSONArray("seasons")
		buildList {
			for (i in 0 until (seasonsArr?.length() ?: 0)) {
				seasonsArr?.optJSONObject(i)?.let { seasonObj ->
					val sNum = seasonObj.optInt("season_number", 0)
					// Entries numbered 0 are skipped, and so are entries without a number, because
					// optInt defaults to 0.
					if (sNum > 0) {
						val sName = CatalogRepository.cleanStr(seasonObj, "name")
							.ifBlank { "Season $sNum" }
						add(SeasonItem(sNum, sName, seasonObj.optInt("episode_count", 0)))
					}
				}
			}
		}
	} else {
		emptyList()
	}
	// The season result destructures into two JSON values, passed as seasonJson and altSeasonJson.
	// A null result or a movie gives an empty list.
	val episodes = seasonDeferred?.await()?.let { (seasonJson, altSeasonJson) ->
		repository.parseTmdbSeasonEpisodes(
			seasonJson,
			altSeasonJson,
			today,
			seasonNumber = season,
			showJson = enriched,
		)
	} ?: emptyList()
	val recsJson = enriched.optJSONObject("recommendations")
		?.optJSONArray("results")
	// The "similar" results are parsed only when the recommendations parse is empty, and either
	// way at most 12 are kept.
	val recs = repository.parseTmdbArray(recsJson, if (tmdbType == "movie") "movie" else type)
		.ifEmpty {
			val similarArr = enriched.optJSONObject("similar")
				?.optJSONArray("results")
			repository.parseTmdbArray(similarArr, if (tmdbType == "movie") "movie" else type)
		}
		.take(12)
	val ageRating = repository.extractTmdbAgeRating(enriched, tmdbType == "movie")
	// Poster and backdrop paths become w500 and w1280 URLs only when they start with "/", and are
	// empty otherwise. Status prefers enriched and falls back to primary.
	return MediaDetails(
		id = id,
		title = displayTitle,
		originalTitle = originalTitle,
		tagline = tagline,
		ageRating = ageRating,
		format = if (tmdbType == "movie") "MOVIE" else "TV",
		type = type,
		poster = if (posterPath.startsWith("/")) "$TMDB_IMAGE_BASE_W500$posterPath" else "",
		backdrop = if (backdropPath.startsWith("/")) "$TMDB_IMAGE_BASE_W1280$backdropPath" else "",
		year = year,
		rating = rating,
		runtime = runtime,
		status = CatalogRepository.cleanStr(enriched, "status")
			.ifBlank { CatalogRepository.cleanStr(primary, "status") },
		synopsis = synopsis,
		genres = genres,
		tmdbId = id,
		imdbId = imdbId,
		origLang = originalLanguage,
		cast = cast,
		seasons = seasons,
		episodes = episodes,
		similar = recs,
		currentSeason = season,
	)
}
