/*
 * Lists the main navigation tabs in declaration order, each with the fixed label text shown for
 * it.
 */
package com.dorlalor.cinema.ui

// Navigasi utama aplikasi
enum class MainNavTab(val label: String) {
    HOME("Beranda"),
    ANIME("Anime"),
    MOVIES("Film Bioskop"),
    DRAKOR("Drama Korea"),
    SERIES("Series Barat"),
    FAVORITES("Daftar Saya"),
    HISTORY("Riwayat"),
    SEARCH("Cari"),
    SETTINGS("Pengaturan")
}
