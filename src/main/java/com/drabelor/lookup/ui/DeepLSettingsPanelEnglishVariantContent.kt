/*
 * Shows a dropdown of every DeepL English variant, with the current one taken from settings and
 * any choice written back through app settings.
 */
package com.drabelor.lookup.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.drabelor.lookup.DeepLSettings
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.translation.DeepLEnglishVariant

/** DeepL's English output variant. */
@Composable
internal fun DeepLSettingsPanelEnglishVariantContent(app: NotebookApplication, deepL: State<DeepLSettings>) {
    val englishVariant = deepL.value.englishVariant
    // Keyed on app.settings, the same function reference is reused across recompositions until the
    // settings object changes.
    val onVariantChange = remember(app.settings) { app.settings::setDeepLEnglishVariant }
    DropdownChoice(DeepLEnglishVariant.entries, englishVariant, ::deepLEnglishVariantLabel, onVariantChange)
}
