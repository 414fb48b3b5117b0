package com.dorlalor.cinema.core

import com.dorlalor.cinema.StandIns
import com.dorlalor.cinema.core.network.AppUpdateChecker
import com.dorlalor.cinema.core.network.EnigmaHttpClient
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class AppUpdateCheckerTest {
    @Test
    fun aNewerManifestVersionOffersItsDownload() = runBlocking {
        StandIns.use()
        val info = AppUpdateChecker(EnigmaHttpClient(Files.createTempDirectory("http").toFile())).checkForUpdates()
        assertEquals(true, info.hasUpdate)
        assertEquals("1.0.18", info.latestVersion)
        assertEquals("https://app-updates.example/downloads/enigma-cinema-1.0.18.apk", info.downloadUrl)
    }
}
