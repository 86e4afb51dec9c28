package com.drabelor.lookup.ui

import androidx.compose.runtime.Composable

/** Shows a language tag by its display name. */
internal val LanguagePicker: @Composable (String) -> String = { languageName(it) }
