/*
 * Defines the settings sections, each with a title string resource and a text glyph for the
 * drawer.
 */
package com.drabelor.lookup.ui

import androidx.annotation.StringRes

import com.drabelor.lookup.R
import com.drabelor.lookup.ThemeMode
import com.drabelor.lookup.account.isAccountServerConfigured

enum class SettingsSection(@StringRes val labelRes: Int) {
    /**
     * The title is picked once, when the enum class initializes, so a later change in server
     * configuration leaves this label as first chosen.
     */
    Sync(if (isAccountServerConfigured()) R.string.account_section_title else R.string.sync_title),
    Appearance(R.string.settings_appearance_title),
    Behavior(R.string.settings_behavior_title),
    Translation(R.string.settings_translation_title),
    Dictionary(R.string.settings_dictionary_title),
    About(R.string.settings_about_title);

    /** The drawer's text glyph for this section; Appearance shows the current theme mode. */
    fun menuGlyph(mode: ThemeMode): String = when (this) {
        Sync -> "☁"
        Appearance -> when (mode) { ThemeMode.Auto -> "◐"; ThemeMode.Light -> "☀"; ThemeMode.Dark -> "☾" }
        Behavior -> "☝"
        Translation -> "訳"
        Dictionary -> "辞"
        About -> "ⓘ"
    }
}
