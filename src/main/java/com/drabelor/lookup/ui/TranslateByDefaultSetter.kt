package com.drabelor.lookup.ui

import com.drabelor.lookup.Settings

/**
 * Adapts the settings setter to a plain (Boolean) -> Unit callback.
 */
private fun translateByDefaultSetter(settings: Settings): (Boolean) -> Unit {
    return { value -> settings.setTranslateByDefault(value) }
}
