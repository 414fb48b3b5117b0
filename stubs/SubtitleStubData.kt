/*
 * The subtitle files the subtitle stand-ins (OpenSubtitles REST, the Stremio add-on, YIFY, Subf2m)
 * share: stubs/data/subtitles.tsv lists them, stubs/data/subtitles/ holds the files. Zip and gzip
 * downloads are packed here from those files.
 */
package stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class StubSubtitle(
    val id: Int, val hosts: Set<String>, val imdb: String, val title: String, val year: String,
    val season: Int, val episode: Int, val lang: String, val release: String, val downloads: Int,
    val files: List<String>,
) {
    val languageName: String get() = when (lang) { "ind" -> "Indonesian"; "eng" -> "English"; "may" -> "Malay"; else -> lang }
    val format: String get() = files.first().substringAfterLast('.')
    fun bytes(file: String = files.first()): ByteArray = File(StubServer.dataDir, "subtitles/$file").readBytes()

    /** Each file under its own name, plus a note as release zips carry. */
    fun zip(): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry("$release.nfo.txt")); z.write("Release: $release\n".toByteArray()); z.closeEntry()
            for (f in files) { z.putNextEntry(ZipEntry(f)); z.write(bytes(f)); z.closeEntry() }
        }
        return out.toByteArray()
    }

    fun gzip(): ByteArray = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(bytes()) } }.toByteArray()
}

object SubtitleStubData {
    val all: List<StubSubtitle> by lazy {
        StubServer.data("subtitles.tsv").lines().filter { it.isNotBlank() && !it.startsWith("#") }.map { line ->
            val c = line.split('\t')
            StubSubtitle(c[0].toInt(), c[1].split(',').toSet(), c[2], c[3], c[4], c[5].toInt(), c[6].toInt(),
                c[7], c[8], c[9].toInt(), c[10].split('+'))
        }
    }

    fun on(host: String) = all.filter { host in it.hosts }

    fun byId(host: String, id: Int?) = on(host).firstOrNull { it.id == id }

    fun imdbDigits(imdb: String) = imdb.removePrefix("tt").toIntOrNull()

    fun html(body: String) = StubResponse("<!DOCTYPE html><html><body>$body</body></html>", "text/html; charset=utf-8")

    fun slug(text: String) = text.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
}
