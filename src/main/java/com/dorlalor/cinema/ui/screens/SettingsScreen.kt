/*
 * Settings tab: one control for each player setting in EnigmaPrefs, the cache and library
 * counters with their clear/reset buttons, the update check and the diagnostic log (load, copy,
 * clear). Every change goes out through a callback; the view model's feedback message is shown as
 * a toast strip at the bottom. The fixed labels and the header are composable lambda values
 * declared once at the end of this file.
 */
package com.dorlalor.cinema.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteSweep
import androidx.compose.material.icons.rounded.OpenInNew
import androidx.compose.material.icons.rounded.RestartAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorlalor.cinema.EnigmaApp
import com.dorlalor.cinema.core.model.EnigmaPrefs
import com.dorlalor.cinema.core.model.HistoryItem
import com.dorlalor.cinema.core.model.MediaItem
import com.dorlalor.cinema.ui.SettingsUiState
import com.dorlalor.cinema.ui.theme.EnigmaColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun SettingsScreen(
    prefs: EnigmaPrefs,
    settingsState: SettingsUiState,
    favorites: List<MediaItem>,
    history: List<HistoryItem>,
    onUpdatePrefs: (EnigmaPrefs.() -> EnigmaPrefs) -> Unit,
    onClearCache: () -> Unit,
    onClearHistory: () -> Unit,
    onClearSubOffsets: () -> Unit,
    onResetAll: () -> Unit,
    onCheckUpdate: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val crashLogText = remember { mutableStateOf("") }
    // The log is read once when the screen opens; "Muat Ulang" reads it again.
    LaunchedEffect(Unit) { loadCrashLog(crashLogText) }

    Box(
        Modifier
            .fillMaxSize()
            .background(EnigmaColors.bg),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(content = settingsHeader)

            item {
                SettingsSection("Video") {
                    SettingChoiceRow("Kualitas Prioritas", prefs.qualityPref,
                        listOf("auto" to "Auto", "1080p" to "1080p", "720p" to "720p", "480p" to "480p")) { v -> onUpdatePrefs { copy(qualityPref = v) } }
                    SettingChoiceRow("Mode Buffer (Anti-Freeze)", prefs.bufferMode,
                        listOf("stable" to "Stabil", "fast" to "Cepat")) { v -> onUpdatePrefs { copy(bufferMode = v) } }
                    SettingChoiceRow("Mode Gambar", prefs.pictureMode,
                        listOf("cinema" to "Sinema", "natural" to "Natural", "vivid" to "Vivid")) { v -> onUpdatePrefs { copy(pictureMode = v) } }
                    SettingChoiceRow("Upscaler", prefs.upscalerMode,
                        listOf("off" to "Mati", "sharp" to "Tajam")) { v -> onUpdatePrefs { copy(upscalerMode = v) } }
                    SettingSwitchRow("Statistik Video (HUD)", prefs.statsHud) { v -> onUpdatePrefs { copy(statsHud = v) } }
                }
            }

            item {
                SettingsSection("Audio") {
                    SettingChoiceRow("Profil Audio", prefs.audioProfile,
                        listOf("cinema" to "Sinema", "dialog" to "Dialog Jelas", "flat" to "Datar")) { v -> onUpdatePrefs { copy(audioProfile = v) } }
                    SettingSwitchRow("Normalisasi Volume", prefs.audioNorm) { v -> onUpdatePrefs { copy(audioNorm = v) } }
                    // The store clamps the boost to 0.8–1.5 when it reads it back, so the slider
                    // offers the same range.
                    Text("Penguat Audio: ${"%.2f".format(prefs.audioBoost)}x", color = EnigmaColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
                    Slider(
                        value = prefs.audioBoost,
                        onValueChange = { v -> onUpdatePrefs { copy(audioBoost = v) } },
                        valueRange = 0.8f..1.5f,
                    )
                }
            }

            item {
                SettingsSection("Subtitle") {
                    SettingChoiceRow("Prioritas Subtitle", prefs.subPriority,
                        listOf("smart" to "Pintar", "indo" to "Indonesia", "en" to "Inggris", "off" to "Mati")) { v -> onUpdatePrefs { copy(subPriority = v) } }
                    SettingChoiceRow("Ukuran", prefs.subSize,
                        listOf("sm" to "Kecil", "md" to "Sedang", "lg" to "Besar")) { v -> onUpdatePrefs { copy(subSize = v) } }
                    SettingChoiceRow("Gaya", prefs.subStyle,
                        listOf("box" to "Kotak", "outline" to "Garis Tepi")) { v -> onUpdatePrefs { copy(subStyle = v) } }
                    SettingChoiceRow("Posisi", prefs.subPosition,
                        listOf("low" to "Bawah", "mid" to "Tengah", "high" to "Atas")) { v -> onUpdatePrefs { copy(subPosition = v) } }
                }
            }

            item {
                SettingsSection("Pemutaran") {
                    SettingChoiceRow("Sembunyikan Kontrol", prefs.autoHideDurationMs.toString(),
                        listOf("2000" to "2 dtk", "3500" to "3.5 dtk", "5000" to "5 dtk", "8000" to "8 dtk")) { v -> onUpdatePrefs { copy(autoHideDurationMs = v.toLong()) } }
                    SettingSwitchRow("Lewati Intro Otomatis", prefs.autoSkipIntro) { v -> onUpdatePrefs { copy(autoSkipIntro = v) } }
                    SettingSwitchRow("Episode Berikutnya Otomatis", prefs.autoNextEp) { v -> onUpdatePrefs { copy(autoNextEp = v) } }
                    SettingSwitchRow("Lanjutkan dari Posisi Terakhir", prefs.autoResume) { v -> onUpdatePrefs { copy(autoResume = v) } }
                    SettingSwitchRow("Gestur Layar", prefs.gestures) { v -> onUpdatePrefs { copy(gestures = v) } }
                }
            }

            item {
                SettingsSection("Penyimpanan & Data") {
                    Text(
                        "Cache: ${settingsState.cacheSizeMb} • Offset subtitle tersimpan: ${settingsState.savedSubSyncCount}",
                        color = EnigmaColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(
                        "Daftar Saya: ${favorites.size} • Riwayat: ${history.size}",
                        color = EnigmaColors.textSecondary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Button(
                        onClick = onClearCache,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(6.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = EnigmaColors.primary),
                        content = clearCacheLabel,
                    )
                    SettingsOutlinedButton(onClearHistory, clearHistoryLabel)
                    SettingsOutlinedButton(onClearSubOffsets, resetSubOffsetsLabel)
                    SettingsOutlinedButton(onResetAll, resetAllLabel)
                }
            }

            item {
                SettingsSection("Tentang Aplikasi") {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Surface(
                            shape = RoundedCornerShape(6.dp),
                            color = EnigmaColors.primary.copy(alpha = 0.14f),
                            content = versionChip,
                        )
                        Spacer(Modifier.weight(1f))
                        TextButton(
                            onClick = {
                                val url = settingsState.updateInfo?.downloadUrl ?: "https://app-updates.example"
                                runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                            },
                            content = websiteLabel,
                        )
                    }
                    Button(
                        onClick = onCheckUpdate,
                        enabled = !settingsState.isCheckingUpdate,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(6.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = EnigmaColors.bgCardHover),
                    ) {
                        if (settingsState.isCheckingUpdate) {
                            CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                            Spacer(Modifier.width(6.dp))
                        }
                        Text("Cek Pembaruan", color = Color.White)
                    }
                    settingsState.updateInfo?.let { info ->
                        Text(
                            info.message,
                            color = if (info.hasUpdate) EnigmaColors.successGreen else EnigmaColors.textSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            item {
                SettingsSection("Log Diagnostik") {
                    Surface(
                        modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp, max = 220.dp),
                        shape = RoundedCornerShape(6.dp),
                        color = Color.Black.copy(alpha = 0.35f),
                        border = BorderStroke(1.dp, EnigmaColors.borderSubtle),
                    ) {
                        Text(
                            crashLogText.value.ifBlank { "Belum ada log diagnostik." },
                            modifier = Modifier.padding(10.dp),
                            color = EnigmaColors.textSecondary,
                            fontFamily = FontFamily.Monospace,
                            fontSize = 11.sp,
                            maxLines = 14,
                        )
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    val text = readSettingsDiagnosticLog()
                                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                    clipboard.setPrimaryClip(ClipData.newPlainText("ENIGMA log", text))
                                }
                            },
                            content = copyLogLabel,
                        )
                        OutlinedButton(onClick = { scope.launch { loadCrashLog(crashLogText) } }, content = reloadLogLabel)
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    withContext(Dispatchers.IO) { EnigmaApp.instance.clearLastCrashLog() }
                                    loadCrashLog(crashLogText)
                                }
                            },
                            content = clearLogLabel,
                        )
                    }
                }
            }
        }

        // The view model clears the message after a few seconds. Plain text with a background,
        // not a Surface, so taps still reach the buttons underneath.
        settingsState.feedbackToast?.let { msg ->
            Text(
                msg,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(16.dp)
                    .background(EnigmaColors.bgCardHover, RoundedCornerShape(8.dp))
                    .border(1.dp, EnigmaColors.successGreen.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = Color.White,
            )
        }
    }
}

@Composable
private fun SettingsSection(title: String, content: @Composable () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        shape = RoundedCornerShape(10.dp),
        color = EnigmaColors.bgCard,
        border = BorderStroke(1.dp, EnigmaColors.borderSubtle),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/** A row of chips, one per option; the chip whose value equals [selected] is highlighted. */
@Composable
private fun SettingChoiceRow(label: String, selected: String, options: List<Pair<String, String>>, onSelect: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = EnigmaColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            options.forEach { (value, text) ->
                val on = value == selected
                Surface(
                    modifier = Modifier.clip(RoundedCornerShape(16.dp)).clickable { onSelect(value) },
                    shape = RoundedCornerShape(16.dp),
                    color = if (on) EnigmaColors.primary.copy(alpha = 0.22f) else EnigmaColors.bgAlt,
                    border = BorderStroke(1.dp, if (on) EnigmaColors.primary else EnigmaColors.borderSubtle),
                ) {
                    Text(
                        text,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = if (on) Color.White else EnigmaColors.textSecondary,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
    }
}

@Composable
private fun SettingSwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f), color = EnigmaColors.textPrimary, style = MaterialTheme.typography.bodyMedium)
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedTrackColor = EnigmaColors.primary),
        )
    }
}

@Composable
private fun SettingsOutlinedButton(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(6.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = EnigmaColors.textPrimary),
        border = BorderStroke(1.dp, EnigmaColors.borderSubtle),
        content = content,
    )
}

/*
 * Reads the combined diagnostic log on the IO dispatcher and puts the text into the given Compose
 * state.
 */
private suspend fun loadCrashLog(
    crashLogText: MutableState<String>
) {
    crashLogText.value = withContext(Dispatchers.IO) { readDiagnosticLog() }
}

/*
 * Suspends while it reads the combined diagnostic log text from the application singleton.
 */
private suspend fun readSettingsDiagnosticLog(): String = EnigmaApp.instance.readCombinedDiagnosticLog().orEmpty()

/*
 * Holds fixed pieces of settings-screen UI as composable lambda values, so each
 * piece is created once and passed by reference to whatever container draws it. The header lambda
 * uses the status badge lambda as its Surface content. It reads that value only when it composes,
 * and the badge is declared above it anyway. The values with a RowScope receiver lay their
 * children out left to right inside a row-based slot. The value without a receiver fits a plain
 * content slot.
 */

// Status badge shown inside the settings header card.
private val settingsStatusBadge: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Clip comes before background so the fill is painted inside the circle; in the
        // reverse order the dot would draw as an 8dp square.
        Box(Modifier.size(8.dp).clip(CircleShape).background(EnigmaColors.successGreen))
        // Uses the same color as the dot so the dot and label read as one status
        // indicator.
        Text(
            "Sistem Siap \u2022 v1.0.17",
            color = EnigmaColors.successGreen,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// Settings header: title, description and status badge.
private val settingsHeader: @Composable LazyItemScope.() -> Unit = {
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The explicit color and fontWeight override the matching fields of the headlineSmall
        // style, while size and spacing still come from the theme.
        Text(
            "Pengaturan & Preferensi",
            color = Color.White,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.headlineSmall
        )
        // The TextSecondary color keeps the description visually below the white title.
        Text(
            "Atur kualitas video 1080p, mesin anti-freeze, pemrosesan audio sinema, sinkronisasi subtitle, dan kenyamanan menonton.",
            color = EnigmaColors.textSecondary,
            style = MaterialTheme.typography.bodySmall
        )
        // The fill uses the badge color at 0.14 alpha and the border uses it at 0.4, so the
        // pill is lightly tinted with a stronger outline; the 20dp corner plus the badge's own
        // padding give it its rounded shape.
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = EnigmaColors.successGreen.copy(alpha = 0.14f),
            border = BorderStroke(1.dp, EnigmaColors.successGreen.copy(alpha = 0.4f)),
            content = settingsStatusBadge
        )
    }
}

/**
 * Text-only label with a RowScope receiver so it can fill a row-based content slot; the next
 * two values follow the same form.
 */
private val copyLogLabel: @Composable RowScope.() -> Unit = {
    Text("Salin Log")
}

private val reloadLogLabel: @Composable RowScope.() -> Unit = {
    Text("Muat Ulang")
}

private val clearLogLabel: @Composable RowScope.() -> Unit = {
    Text("Hapus Log")
}

/**
 * The icon comes first with a 6dp gap, and its null contentDescription leaves the description
 * to the label text that follows.
 */
private val clearCacheLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.DeleteSweep, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Bersihkan Seluruh Cache Streaming & Poster", color = Color.White)
}

private val clearHistoryLabel: @Composable RowScope.() -> Unit = {
    Text("Kosongkan Riwayat Tontonan")
}

private val resetSubOffsetsLabel: @Composable RowScope.() -> Unit = {
    Text("Reset Offset Sync Subtitle Tersimpan")
}

/**
 * Same icon, gap and label layout as the cache action, but the label has no explicit color, so
 * it takes the color its container provides.
 */
private val resetAllLabel: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.RestartAlt, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Reset Seluruh Pengaturan ke Standar")
}

/**
 * Has no receiver, so it fits a plain slot; its own padding insets the text from the edges of
 * whatever draws it.
 */
private val versionChip: @Composable () -> Unit = {
    Text(
        "v1.0.17",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = EnigmaColors.primaryHover,
        style = MaterialTheme.typography.labelLarge
    )
}

/**
 * Reverses the usual order so the 15dp icon trails the label after a narrower 4dp gap.
 */
private val websiteLabel: @Composable RowScope.() -> Unit = {
    Text("Website")
    Spacer(Modifier.width(4.dp))
    Icon(Icons.Rounded.OpenInNew, contentDescription = null, modifier = Modifier.size(15.dp))
}
