package com.dorlalor.cinema.ui

import com.dorlalor.cinema.data.SearchBundle

// State halaman pencarian
data class SearchUiState(
    val query: String = "",
    val isSearching: Boolean = false,
    val results: SearchBundle = SearchBundle()
)
