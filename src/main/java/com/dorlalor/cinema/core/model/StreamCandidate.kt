/*
 * Describes one playable stream option as an immutable, serializable record that carries its URL
 * and provider, the results of probing its resolution and bitrate, its audio-language flags and
 * chosen audio PIDs, torrent details for peer-to-peer links, extra HTTP headers, and intro and
 * outro timestamps. Only provider, name and url are required. Every other field has a default that
 * marks it as unknown or not yet probed, so a fresh candidate is an unprobed HLS stream with
 * original English audio. Updated values are produced with copy().
 */
package com.dorlalor.cinema.core.model

import kotlinx.serialization.Serializable

/**
 * When kotlinx.serialization decodes this class and a field is absent, the constructor default is
 * used. Because rawUrl's default refers to url, a missing rawUrl takes the decoded url, so a
 * stored candidate like provider "a", name "b", url "u" comes back with rawUrl "u", meaning no
 * swap was made. The generated equals and hashCode compare every field, including the headers map
 * and dropAudioPids list, so two candidates that differ only in probe results are not equal.
 */
@Serializable
data class StreamCandidate(
    val provider: String,
    val name: String,
    /** URL efectiva a reproducir. */
    val url: String,
    /** URL original tal como vino del provider, sin modificar.
     *  Por defecto igual a url; si es idéntica a url, no se hizo swap. */
    val rawUrl: String = url,
    val kind: String = "hls",
    val quality: String = "HD",
    /**
     * Etiqueta canónica (ej. "1080p+" o "WEBRip").
     * Vacía si todavía no se probó.
     */
    val playable1080Tier: String = "",
    /**
     * Etiqueta técnica cruda (ej. "1080p~", "720p", "1080p+", "WEBRip",
     * "720p?", "OK"). Vacía si desconocida.
     */
    val verifiedRes: String = "",
    /** Bitrate nominal del #EXT-X-STREAM-INF elegido. 0 si desconocido. */
    val bitrateBps: Int = 0,
    /** Ancho (px) del #EXT-X-STREAM-INF elegido. 0 si desconocido. */
    val width: Int = 0,
    /** Alto (px) del #EXT-X-STREAM-INF elegido. 0 si desconocido. */
    val height: Int = 0,
    val size: String = "",
    val audioLang: String = "en",
    /** true si el candidato es la versión en idioma original (no doblada). */
    val isOriginalAudio: Boolean = true,
    /** true si la pista marcada como default es doblaje. */
    val wrongDefaultAudio: Boolean = false,
    val isDub: Boolean = false,
    /**
     * true si el idioma de audio es desconocido y conviene verificarlo
     * contra el PMT real.
     */
    val needsPmtAudioCheck: Boolean = false,
    /**
     * Master HLS prefetched. Vacío en candidatos nuevos.
     */
    val prefetchedMaster: String = "",
    /**
     * Warning de codec detectado por el parseo de nombre o metadata
     * (ej. HEVC). Null = sin warning.
     */
    val codecWarning: String? = null,
    /** Indica si el link es un magnet/torrent. */
    val isP2P: Boolean = false,
    /** P2P: info hash del torrent. */
    val infoHash: String = "",
    /** P2P: enlace magnet. */
    val magnet: String = "",
    /**
     * Índice del archivo de video dentro del torrent. Null si no se
     * identificó.
     */
    val fileIdx: Int? = null,
    /** Nombre del torrent file. */
    val fileName: String = "",
    /** Seeds estimados (mejor esfuerzo). 0 = desconocido o muerto. */
    val seeds: Int = 0,
    /** Headers HTTP a enviar en cada request del player (ej. Referer mixdrop). */
    val headers: Map<String, String> = emptyMap(),
    /**
     * PID de audio elegido para el stream. Null = sin pin.
     */
    val targetAudioPid: Int? = null,

    /**
     * PIDs de audio a descartar. Vacía = ninguno.
     */
    val dropAudioPids: List<Int> = emptyList(),

    /**
     * URL del master HLS multi-idioma (`#EXT-X-MEDIA:TYPE=AUDIO` +
     * `#EXT-X-STREAM-INF:AUDIO="aud-X"`). Null = master simple.
     */
    val multiLangPlaylistUrl: String? = null,

    /** Tiempos de intro en segundos. */
    val introStartSec: Double? = null,
    val introEndSec: Double? = null,

    /** Tiempos de outro en segundos. */
    val outroStartSec: Double? = null,
    val outroEndSec: Double? = null,
)
