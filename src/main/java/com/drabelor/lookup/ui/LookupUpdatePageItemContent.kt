/*
 * Renders one lazy-list item as a callable object: a translation-mode chip at the row's end, a
 * passage header, the passage with its translation, then the entry's current meaning. The request
 * state is read during composition and written back through a remembered callback, so changes made
 * in PassageAndTranslation recompose this item.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.drabelor.lookup.notebook.Entry

internal class LookupUpdatePageItemContent(
    private val session: LookupSession,
    private val onLookUpPassage: () -> Unit,
    private val request: MutableState<LookupRequest>,
    private val onOpenNotebook: (MainTab, SettingsSection?) -> Unit,
    private val entry: Entry,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The weighted spacer takes all free width, pushing the chip to the end of the
                // row.
                Spacer(Modifier.weight(1f))
                // Keyed on onOpenNotebook, so the chip keeps the same lambda across recompositions
                // until that callback changes.
                val onOpenTranslationSettings = remember(onOpenNotebook) { { onOpenNotebook(MainTab.Settings, SettingsSection.Translation) } }
                TranslationModeChip(onClick = onOpenTranslationSettings, modifier = Modifier.padding(start = 8.dp, end = 8.dp))
            }
            PassageHeader(session = session, entry = null, onLookUpPassage = onLookUpPassage)
            // Reading value here subscribes this item to later request changes.
            val request = request.value
            // The qualified this names the MutableState field, since the local val above shadows
            // it.
            val onRequestChange = remember(this@LookupUpdatePageItemContent.request) { { newReq: LookupRequest -> this@LookupUpdatePageItemContent.request.value = newReq } }
            PassageAndTranslation(
                session = session,
                request = request,
                onRequestChange = onRequestChange,
                onOpenNotebook = onOpenNotebook,
            )
            NowMeaning(entry)
        }
    }
}
