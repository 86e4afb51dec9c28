package com.drabelor.lookup.ui

import androidx.annotation.StringRes
import com.drabelor.lookup.R

/** The main screen's tabs, in bar order; [menuGlyph] is the text glyph shown as their icon. */
enum class MainTab(@StringRes val labelRes: Int, val menuGlyph: String) {
    Lookup(R.string.tab_lookup, "引"),
    Words(R.string.tab_words, "語"),
    Collections(R.string.tab_collections, "集"),
    Stats(R.string.tab_stats, "計"),
    Settings(R.string.tab_settings, "⚙"),
}
