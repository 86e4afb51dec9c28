package com.drabelor.lookup.ui

import androidx.compose.runtime.Composable

/** Label for the Japanese text size slider: the passage size in points. */
internal val JapaneseTextSize: @Composable (Float) -> String = { passagePoints(it).toString() }
