package com.dorlalor.cinema.ui

import com.dorlalor.cinema.core.model.AppUpdateInfo

// State layar pengaturan
data class SettingsUiState(
    val cacheSizeMb: String = "0.0 MB",
    val savedSubSyncCount: Int = 0,
    val isCheckingUpdate: Boolean = false,
    val updateInfo: AppUpdateInfo? = null,
    val feedbackToast: String? = null
)
