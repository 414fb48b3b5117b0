package com.dorlalor.cinema.ui.components

/** Default content type for the desktop nav header tab row; every item gets null. */
internal val NavHeaderDefaultContentType: (Any?) -> Nothing? = { null }
