package com.drabelor.lookup.ui

/** A whole-page translation, in the language it was asked for. */
data class PageTranslation(val text: String, val translation: String, val target: String)
