/*
 * Returns a callback that writes each received Boolean to the translate-by-default setting.
 */
package com.drabelor.lookup.ui

import com.drabelor.lookup.Settings

internal fun translateByDefaultSetter(settings: Settings): (Boolean) -> Unit {
    return { value -> settings.setTranslateByDefault(value) }
}
