package com.drabelor.lookup.ui

import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The character is a literal rather than a string resource, so it looks the same in every app
 * language.
 */
@Composable
internal fun SetupScreenJapaneseLabel() {
    Text(
        text = "辞",
        fontSize = 28.sp,
        fontWeight = FontWeight.Medium,
        // Japanese locale selects the Japanese glyph form of the kanji
        style = LocalTextStyle.current.copy(localeList = Japanese),
    )
}
