/*
 * Application entry point: on start it installs an uncaught-exception logger, deletes leftover
 * temp files, builds the ServiceLocator and warms it up in the background, and it supplies Coil's
 * ImageLoader on top of the ServiceLocator's OkHttpClient. readCombinedDiagnosticLog merges
 * diagnostics from two sources: a crash report file in filesDir, overwritten by each crash, and a
 * process-wide buffer of at most 80 timestamped lines fed by logDiagnostic. Order in onCreate
 * matters: the crash logger exists before anything else can throw, and services is assigned before
 * any code asks Coil for its loader.
 */
package com.dorlalor.cinema

import android.app.Application
import android.os.Build
import coil.Coil
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.dorlalor.cinema.core.ServiceLocator
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * Проброс ImageLoader с нашим OkHttpClient (In-Memory / Disk кеш).
 * Точка входа — здесь же создаём ServiceLocator.
 */
class EnigmaApp : Application(), ImageLoaderFactory {

    /**
     * Assigned once in onCreate and only this class can set it; because it is lateinit, reading it
     * before then throws.
     */
    lateinit var services: ServiceLocator
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        installCrashLogger()   // ← первым делом — чтобы поймать ошибки при старте
        // Чистим хвосты от прошлых сессий (acoustic_* из кеша, torrents/ в files)
        sweepOrphanTempFiles()
        services = ServiceLocator(this)
        // Прогреваем сервисы фоном.
        services.warmUpAsync()
    }

    /** Удаляет оставшиеся от прошлых сессий temp-файлы */
    private fun sweepOrphanTempFiles() {
        // Each cleanup runs in its own runCatching, so a failure while listing the cache does not
        // skip removing the torrents directory.
        runCatching {
            cacheDir.listFiles()?.forEach { f ->
                when {
                    f.isFile && f.name.startsWith("acoustic_") -> f.delete()
                }
            }
        }
        runCatching {
            // Чистим каталог торрентов целиком
            java.io.File(filesDir, "torrents").deleteRecursively()
        }
    }

    /**
     * Старый default handler — обёртываем: пишем stack trace в файл, потом отдаём ему исключение.
     */
    private fun installCrashLogger() {
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The replacement handler writes the report and then always passes the throwable to the
        // previous handler, if one existed; the write sits in runCatching so an I/O error while
        // logging cannot prevent that hand-off.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val sw = StringWriter()
                PrintWriter(sw).use { pw ->
                    pw.println("ENIGMA Crash Report [${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}]")
                    pw.println("Device: ${Build.MANUFACTURER} ${Build.MODEL} (SDK ${Build.VERSION.SDK_INT})")
                    pw.println("Thread: ${thread.name}")
                    throwable.printStackTrace(pw)
                }
                // writeText replaces the file's content, so only the most recent crash is kept.
                crashLogFile().writeText(sw.toString())
            }
            // Делегируем прежнему handler
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    private fun crashLogFile() = File(filesDir, CRASH_LOG_FILE)

    /** Возвращает текст последнего краша (если есть) */
    fun readLastCrashLog(): String? = runCatching {
        val f = crashLogFile()
        // A missing, empty or unreadable file all give null.
        if (f.exists() && f.length() > 0) f.readText() else null
    }.getOrNull()

    fun clearLastCrashLog() {
        runCatching { crashLogFile().delete() }
        // The in-memory diagnostic buffer is emptied as well, so readCombinedDiagnosticLog returns
        // null until a new crash or diagnostic line is recorded.
        synchronized(runtimeLogs) { runtimeLogs.clear() }
    }

    /**
     * Берёт лог последнего краша и текущие диагностические логи
     * и сливает их в единый текстовый отчет для копирования.
     */
    fun readCombinedDiagnosticLog(): String? {
        val crash = readLastCrashLog()
        val realtime = synchronized(runtimeLogs) {
            if (runtimeLogs.isEmpty()) null else runtimeLogs.joinToString(separator = "\n")
        }
        // Crash text comes first, followed by a blank line and the runtime lines; when both are
        // null the join yields an empty string, which becomes null below.
        val parts = listOfNotNull(crash, realtime).joinToString("\n\n")
        return if (parts.isBlank()) null else parts
    }

    /** Полная очистка всех Coil-кешей (память + диск). */
    fun clearCoilCaches() {
        runCatching {
            // Coil.imageLoader returns the singleton and builds it through newImageLoader if it
            // does not exist yet.
            val loader = Coil.imageLoader(this)
            loader.memoryCache?.clear()
            loader.diskCache?.clear()
        }
    }

    override fun newImageLoader(): ImageLoader {
        // The okHttpClient lambda reads services, so the loader must not be built before onCreate
        // assigns it; memory caching uses 22% of available app memory, and the disk cache holds 96
        // × 1024 × 1024 = 100,663,296 bytes under cacheDir/coil_posters.
        return ImageLoader.Builder(this)
            .okHttpClient { services.http.okHttpClient }
            .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.22).build() }
            // Лимит диска 96 МБ.
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("coil_posters"))
                    .maxSizeBytes(96L * 1024 * 1024)
                    .build()
            }
            // HARDWARE Bitmap отключаем только на x86-эмуляторах API ≤ 28, иначе включаем.
            .allowHardware(!isBrokenApi28Emu)
            .crossfade(true)
            .build()
    }

    companion object {
        lateinit var instance: EnigmaApp
            private set

        private const val CRASH_LOG_FILE = "last_crash.txt"

        // Кольцевой буфер последних 80 диагностических логов
        private val runtimeLogs = ArrayDeque<String>(80)

        /** True для x86 эмуляторов API ≤ 28. */
        val isBrokenApi28Emu: Boolean
            get() = Build.VERSION.SDK_INT <= 28 &&
                    Build.SUPPORTED_ABIS.any { it.startsWith("x86", ignoreCase = true) }

        /** Добавляет диагностическое сообщение в буфер, вытесняя самое старое при переполнении */
        fun logDiagnostic(tag: String, message: String) {
            // A new SimpleDateFormat is created on each call, so callers on different threads
            // never share that non-thread-safe class.
            val timestamp = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
            val line = "[$timestamp] [$tag] $message"
            synchronized(runtimeLogs) {
                // Evicting before adding keeps the deque at no more than 80 entries: when 80 lines
                // are present, the oldest is dropped and the new line becomes the last.
                if (runtimeLogs.size >= 80) runtimeLogs.removeFirst()
                runtimeLogs.addLast(line)
            }
        }
    }
}
