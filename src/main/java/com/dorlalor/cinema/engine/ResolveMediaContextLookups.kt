/*
 * Fills in missing TMDB, IMDb and MAL IDs plus AniList metadata for one title by writing through
 * the caller's Ref holders, so results reach the caller in place rather than by return value. An
 * AniList source fetches ID mappings and GraphQL media concurrently; otherwise an AniList title
 * search picks a best match and may fetch a mapping for its AniList id. Either path can leave an
 * AniList media object, from which format, language, year and alternate title are copied. A final
 * MAL-keyed mapping lookup fills whichever of TMDB or IMDb is still empty.
 */
package com.dorlalor.cinema.engine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlin.jvm.internal.Ref
import kotlin.math.max
import org.json.JSONObject

/**
 * Existing non-null IDs and non-blank year and alternate title are never overwritten; origLang may
 * be replaced, and aniIsMovieFormat is only ever set to true.
 */
internal suspend fun CoroutineScope.resolveMediaContextLookups(
    isAnilistSource: Boolean,
    tmdbId: Ref.ObjectRef<String?>,
    imdbId: Ref.ObjectRef<String?>,
    malId: Ref.ObjectRef<Int?>,
    title: Ref.ObjectRef<String>,
    aniIsMovieFormat: Ref.BooleanRef,
    origLang: Ref.ObjectRef<String>,
    year: Ref.ObjectRef<String>,
    altTitle: Ref.ObjectRef<String>,
    aggregator: StreamAggregator,
    id: String
) {
    // Set by whichever branch runs and read by the shared metadata block below; stays null when
    // neither branch finds media.
    var aniMedia: JSONObject? = null

    // ─────────────────────────────────────────────────────────────
    // AniList canonical source path
    // ─────────────────────────────────────────────────────────────
    if (isAnilistSource) {
        // Both requests start before either is awaited, so they run concurrently.
        val armDeferred = async { ArmIdsLookup(aggregator, id)() }
        val gqlDeferred = async { AniListMediaLookup(id, aggregator)() }

        val arm = armDeferred.await()
        aniMedia = gqlDeferred.await()

        if (tmdbId.element == null) {
            // With org.json, an explicit JSON null comes back as JSONObject.NULL, whose text is
            // "null", so that text is rejected along with blanks.
            tmdbId.element =
                arm?.opt("themoviedb")
                    ?.toString()
                    ?.takeIf { it != "null" && it.isNotBlank() }
        }

        if (imdbId.element == null) {
            // Only values shaped like IMDb title IDs are kept.
            imdbId.element =
                arm?.opt("imdb")
                    ?.toString()
                    ?.takeIf { it.startsWith("tt") }
        }

        if (malId.element == null) {
            // optInt gives 0 when the key is missing, so 0 means absent; the mapping's value wins
            // and the media's idMal is used only when that is absent.
            malId.element =
                arm?.optInt("myanimelist", 0)
                    ?.takeIf { it > 0 }
                    ?: aniMedia?.optInt("idMal", 0)
                        ?.takeIf { it > 0 }
        }
        // ─────────────────────────────────────────────────────────────
        // Title search path (only when a title is known)
        // ─────────────────────────────────────────────────────────────
    } else if (title.element.isNotBlank()) {
        val searchTitle =
            title.element

        // The search is awaited at once, so it completes before any scoring starts.
        val anilistSearch =
            async {
                AniListSearchLookup(
                    title,
                    aggregator
                )()
            }

        val searchResults =
            anilistSearch.await()

        aniMedia = if (searchResults != null &&
            searchResults.length() > 0
        ) {

            var bestScore = 0
            var bestMatch: JSONObject? = null

            for (i in 0 until searchResults.length()) {

                val obj =
                    searchResults.optJSONObject(i)
                        ?: continue

                val t =
                    obj.optJSONObject("title")

                val eng =
                    t?.optString("english") ?: ""

                val rom =
                    t?.optString("romaji") ?: ""

                // Each candidate counts its better English or romaji score; for example, English
                // 60 and romaji 82 give 82.
                val score =
                    max(
                        StreamAggregator.scoreTitleMatch(
                            eng,
                            searchTitle
                        ),
                        StreamAggregator.scoreTitleMatch(
                            rom,
                            searchTitle
                        )
                    )

                // The comparison is strict, so on a tie the earlier result is kept, and a
                // candidate scoring 0 is never chosen.
                if (score > bestScore) {
                    bestScore = score
                    bestMatch = obj
                }
            }

            // A best score under 75 leaves aniMedia null, so no metadata is copied and no
            // AniList-keyed lookup happens.
            if (bestScore >= 75) {
                bestMatch
            } else {
                null
            }

        } else {
            null
        }

        aniMedia?.let { media ->

            val aid = media.optInt(
                "id",
                0
            ).takeIf {
                it > 0
            }

            if (malId.element == null) {

                // Taken from the chosen media first, so the mapping lookup below only supplies a
                // MAL id when the media had none.
                malId.element =
                    media.optInt(
                        "idMal",
                        0
                    ).takeIf {
                        it > 0
                    }
            }

            // The network lookup is skipped when both TMDB and IMDb are already known or the media
            // has no positive id.
            if (
                aid != null &&
                (
                    tmdbId.element == null ||
                    imdbId.element == null
                )
            ) {

                // Any network or parse failure is swallowed; fields assigned before the failure
                // stay assigned.
                runCatching {

                    val url =
                        "https://arm.haglund.dev/api/v2/ids" +
                            "?source=anilist" +
                            "&id=$aid"

                    val json =
                        aggregator.http.getText(
                            url = url,
                            timeoutMs = 4500L
                        )

                    val arm =
                        JSONObject(json)

                    if (tmdbId.element == null) {

                        tmdbId.element =
                            arm.opt("themoviedb")
                                ?.toString()
                                ?.takeIf {
                                    it != "null" &&
                                        it.isNotBlank()
                                }
                    }

                    if (imdbId.element == null) {

                        imdbId.element =
                            arm.opt("imdb")
                                ?.toString()
                                ?.takeIf {
                                    it.startsWith(
                                        "tt"
                                    )
                                }
                    }

                    if (malId.element == null) {

                        malId.element =
                            arm.optInt(
                                "myanimelist",
                                0
                            ).takeIf {
                                it > 0
                            }
                    }
                }
            }
        }
    }

    // ─────────────────────────────────────────────────────────────
    // Common AniList metadata extraction
    // ─────────────────────────────────────────────────────────────
    aniMedia?.let { media ->

        if (
            media.optString("format")
                .uppercase() == "MOVIE"
        ) {
            // Other formats leave the flag unchanged rather than clearing it.
            aniIsMovieFormat.element =
                true
        }

        // CN and TW map to "zh" and KR to "ko"; any other country keeps a non-blank current value
        // or falls back to "ja", so "JP" with an empty origLang yields "ja".
        origLang.element =
            when (
                media.optString(
                    "countryOfOrigin"
                ).uppercase()
            ) {
                "CN", "TW" -> "zh"
                "KR" -> "ko"
                else ->
                    origLang.element.takeIf {
                        it.isNotBlank()
                    } ?: "ja"
            }

        if (year.element.isBlank()) {

            // Only a positive seasonYear fills a blank year; 0 or a missing key leaves it blank.
            media.optInt(
                "seasonYear",
                0
            ).takeIf {
                it > 0
            }?.let {
                year.element =
                    it.toString()
            }
        }

        val titleObj =
            media.optJSONObject("title")

        // Both titles drop a literal "null" text and default to empty, so altTitle never receives
        // "null".
        val romaji =
            titleObj?.optString("romaji")
                ?.takeIf {
                    it != "null"
                } ?: ""

        val native =
            titleObj?.optString("native")
                ?.takeIf {
                    it != "null"
                } ?: ""

        if (
            altTitle.element.isBlank()
        ) {

            // Romaji is preferred; native is used when romaji is blank, and altTitle can end up
            // empty if both are.
            altTitle.element =
                romaji.ifBlank {
                    native
                }
        }
    }

    // ─────────────────────────────────────────────────────────────
    // Optional MAL → TMDB / IMDb fallback
    // ─────────────────────────────────────────────────────────────
    if (
        malId.element != null &&
        (
            tmdbId.element == null ||
            imdbId.element == null
        )
    ) {

        // Failures here are ignored as above, leaving the IDs as they were.
        runCatching {

            val url =
                "https://arm.haglund.dev/api/v2/ids" +
                    "?source=myanimelist" +
                    "&id=${malId.element}"

            val json =
                aggregator.http.getText(
                    url = url,
                    timeoutMs = 4500L
                )

            val arm =
                JSONObject(json)

            if (tmdbId.element == null) {

                tmdbId.element =
                    arm.opt("themoviedb")
                        ?.toString()
                        ?.takeIf {
                            it != "null" &&
                                it.isNotBlank()
                        }
            }

            if (imdbId.element == null) {

                imdbId.element =
                    arm.opt("imdb")
                        ?.toString()
                        ?.takeIf {
                            it.startsWith(
                                "tt"
                            )
                        }
            }
        }
    }
}
