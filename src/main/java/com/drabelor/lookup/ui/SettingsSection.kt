package com.drabelor.lookup.ui

import androidx.annotation.StringRes

import com.drabelor.lookup.R
import com.drabelor.lookup.account.isAccountServerConfigured

enum class SettingsSection(@StringRes val title: Int) {
    /**
     * Chosen once when the enum initialises; later configuration changes leave this title
     * unchanged.
     */
    Sync(if (isAccountServerConfigured()) R.string.account_section_title else R.string.sync_title),
    Appearance(R.string.settings_appearance_title),
    Behavior(R.string.settings_behavior_title),
    Translation(R.string.settings_translation_title),
    Dictionary(R.string.settings_dictionary_title),
    About(R.string.settings_about_title),
}
