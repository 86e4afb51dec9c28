package com.drabelor.lookup.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.drabelor.lookup.R
import com.drabelor.lookup.dictionary.EntryResult
import com.drabelor.lookup.dictionary.SenseResult

/**
 * The lookup's results as list items: the word's explanation, then a card per dictionary entry found
 * for the tapped word, or why there is none. In the popup [card] the explanation is not saved from
 * here.
 */
internal fun LazyListScope.lookupResults(
    session: LookupSession,
    card: Boolean,
    onOpenNotebook: (MainTab, SettingsSection?) -> Unit,
    onOpenWord: (String) -> Unit,
) {
    val word = session.explainWord
    if (word != null && session.explanation != WordExplanation.None) {
        item(key = "explanation") { ExplanationItemContent(session, word, card, onOpenNotebook)() }
    }
    when (val scan = session.scan) {
        is ScanState.Found -> items(scan.result.entries, key = { "entry:${it.entryId}" }) { result ->
            ResultCardContent(result, scan, session, session.editing != null, onOpenWord)()
        }
        is ScanState.NotFound -> item(key = "none") {
            Text(
                stringResource(R.string.lookup_not_found, session.lookedUpWord.orEmpty()),
                modifier = Modifier.padding(vertical = 12.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        ScanState.Idle -> if (session.request != null && session.info == null && !session.status.loading) {
            // Nothing can be looked up before a dictionary is installed.
            item(key = "no-dictionary") {
                Column(Modifier.padding(vertical = 12.dp)) {
                    Text(stringResource(R.string.lookup_no_dictionary), style = MaterialTheme.typography.bodyMedium)
                    TextButton(onClick = { onOpenNotebook(MainTab.Settings, SettingsSection.Dictionary) }) {
                        Text(stringResource(R.string.settings_dictionary_title))
                    }
                }
            }
        }
    }
}

/** A page's bubbles as list items under their count; picking one lets the card shrink back for its lookup. */
internal fun LazyListScope.bubbleListItems(
    tallest: MutableState<Dp>,
    openedForResults: MutableState<Boolean>,
    list: BubbleList,
) {
    val shrinking = BubbleList(
        list.texts,
        { index ->
            tallest.value = 0.dp
            openedForResults.value = false
            list.onPick(index)
        },
        list.words,
        list.running,
    )
    item(key = "bubbles") { BubbleListLabel(list) }
    items(list.texts.size, key = { "bubble:$it" }) { index -> BubbleRowItem(shrinking, index) }
    item(key = "bubbles-hint") { BubbleHintItem(list) }
}

/**
 * One dictionary entry found for the looked-up [surface]: its headword and reading, how often the
 * notebook already has it ([times], opening those words), and its senses, each saved or unsaved on
 * its own. While [updating] an entry, a sense is applied to the draft instead of saved.
 */
@Composable
fun ResultCard(
    result: EntryResult,
    surface: String,
    language: String?,
    times: Int,
    saved: (SenseResult) -> Boolean,
    picked: (SenseResult) -> Boolean,
    onToggleSense: (SenseResult) -> Unit,
    onOpen: () -> Unit,
    updating: Boolean,
) {
    Column(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp, end = 8.dp)) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.Bottom,
        ) {
            WordHeading(result.headword, result.reading.takeIf { it != result.headword })
            // The form that was looked up, when it is an inflection of the headword.
            if (surface != result.headword && surface != result.reading) {
                Tag(surface, Modifier.align(Alignment.Bottom), muted = true)
            }
            if (times > 0) {
                Tag(
                    pluralStringResource(R.plurals.word_count, times, times),
                    Modifier.align(Alignment.Bottom),
                    onClickLabel = stringResource(R.string.lookup_open_words),
                    onClick = onOpen,
                )
            }
        }
        result.senses.forEachIndexed { index, sense ->
            SenseRow(index, sense, language, saved(sense), picked(sense), updating) { onToggleSense(sense) }
        }
    }
}

/** One numbered sense with its glosses and its save toggle; the sense an explanation picked stands out. */
@Composable
private fun SenseRow(
    index: Int,
    sense: SenseResult,
    language: String?,
    saved: Boolean,
    picked: Boolean,
    updating: Boolean,
    onToggle: () -> Unit,
) {
    val label = stringResource(if (saved) R.string.lookup_saved_description else R.string.action_save)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .then(if (picked) Modifier.background(MaterialTheme.colorScheme.secondaryContainer) else Modifier)
            .clickable(onClickLabel = label, onClick = onToggle)
            .padding(start = 4.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            "${index + 1}.",
            modifier = Modifier.width(24.dp).padding(top = 2.dp),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Column(Modifier.weight(1f).padding(top = 2.dp)) {
            val tags = sense.partOfSpeech + sense.misc
            if (tags.isNotEmpty()) {
                Text(
                    tags.joinToString(", "),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Text(sense.glosses.joinToString("; "), style = MaterialTheme.typography.bodyMedium)
            // Glosses from another language than the chosen one (no pack for it yet) say so.
            if (language != null && sense.glossLanguage != language) {
                Text(
                    languageName(sense.glossLanguage),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        IconToggleButton(checked = saved, onCheckedChange = { onToggle() }) {
            Icon(
                when {
                    updating -> Icons.Filled.Check
                    saved -> Icons.Filled.Bookmark
                    else -> Icons.Outlined.BookmarkBorder
                },
                contentDescription = label,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}
