package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.unit.dp

/**
 * The bubble list's size as a section label, plural-formatted for the
 * locale with the list's word-count resource.
 */
@Composable
internal fun LazyItemScope.BubbleListLabel(list: BubbleList) {
    // The size is passed twice: once to pick the locale's plural form, once as the format
    // argument.
    SectionLabel(
        pluralStringResource(list.words.count, list.texts.size, list.texts.size),
        Modifier.padding(vertical = 12.dp),
    )
}
