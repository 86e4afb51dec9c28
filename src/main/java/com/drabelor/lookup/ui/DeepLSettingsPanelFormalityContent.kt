/*
 * Shows a dropdown of every DeepL formality level, labels each level with a string resource, and
 * saves the chosen level through app settings.
 */
package com.drabelor.lookup.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.DeepLSettings
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import com.drabelor.lookup.translation.DeepLFormality

/** How formal DeepL's translation reads. */
@Composable
internal fun DeepLSettingsPanelFormalityContent(app: NotebookApplication, deepL: State<DeepLSettings>) {
    val formality = deepL.value.formality
    // Remembering the reference keeps the callback stable across recompositions while app.settings
    // stays the same.
    val onFormalityChange = remember(app.settings) { app.settings::setDeepLFormality }
    DropdownChoice(
        DeepLFormality.entries,
        formality,
        { stringResource(when (it) {
            // The when has no else branch, so a new DeepLFormality entry will not compile until it
            // gets a label here.
            DeepLFormality.DEFAULT -> R.string.settings_deepl_formality_default
            DeepLFormality.PREFER_MORE -> R.string.settings_deepl_formality_more
            DeepLFormality.PREFER_LESS -> R.string.settings_deepl_formality_less
        }) },
        onFormalityChange,
    )
}
