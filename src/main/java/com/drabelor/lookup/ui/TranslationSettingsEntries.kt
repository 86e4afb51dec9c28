/*
 * Shows a dropdown for choosing the translation target language, reading the current choice from
 * the passed State and writing each selection to the app's settings.
 */
package com.drabelor.lookup.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.translation.TranslationLanguage

internal object TranslationSettingsEntries {
    @Composable
    fun Content(app: NotebookApplication, sakura: Boolean, target: State<TranslationLanguage>) {
        val settings = app.settings
        // When sakura is true only ZH_HANS is offered, otherwise every entry is; the filter is
        // remembered per sakura value and the setter per settings object, so recompositions reuse
        // them.
        DropdownChoice(
            current = target.value,
            options = TranslationLanguage.entries,
            label = { stringResource(it.label) },
            onSelect = remember(settings) { settings::setTranslationLanguage },
            include = remember(sakura) { { candidate: TranslationLanguage -> !sakura || candidate == TranslationLanguage.ZH_HANS } },
        )
    }
}
