package com.dorlalor.cinema.ui.components

/** Default content type for pill rows; every item gets null. */
internal val CategoryPillDefaultContentType: (Any?) -> Any? = { null }
