package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.drabelor.lookup.R
import com.drabelor.lookup.notebook.Collection
import com.drabelor.lookup.notebook.Entry

/**
 * The read-only word card for an entry: heading, explanation or dictionary quote, then the
 * passage, translation, notes, dictionary meaning, and provenance sections. Looking up again
 * and screenshot viewing go through the callback and state it is given.
 */
@Composable
internal fun WordViewContent(
    entry: Entry,
    onLookUpAgain: () -> Unit,
    viewing: MutableState<Boolean>,
    collection: Collection?,
) {
    // Scrolling is applied before padding, so the padding belongs to the scrolled content and
    // moves with it.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        WordHeading(
            headword = entry.label,
            reading = entry.reading,
        )
        // An unedited dictionary copy with glosses renders through DictionaryQuote();
        // anything else (no dictionary at all, or an edited copy) shows the explanation as-is.
        val unedited = entry.dictionary?.takeIf { !it.userEdited && it.originalGlosses.isNotEmpty() }
        if (unedited != null) {
            DictionaryQuote(
                entry.dictionaryHeadword ?: entry.label,
                entry.reading,
                null,
                unedited.originalGlosses,
                Modifier.fillMaxWidth(),
            )
        } else {
            Text(
                text = entry.explanation,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // Material 3 text buttons pad their label by 12dp horizontally. Shifting the button left
        // by the same amount lines the label up with the text above it.
        TextButton(onClick = onLookUpAgain, modifier = Modifier.offset(x = (-12).dp)) {
            Text("Look Up Again")
        }
        // A passage is shown only when it differs from the key word. Otherwise the key word is
        // shown on its own, unless it equals the label.
        if (entry.text != entry.keyWord) {
            Section(stringResource(R.string.word_passage)) {
                WordPassage(text = entry.text, keyWord = entry.keyWord)
            }
        } else if (entry.label != entry.keyWord) {
            // No separate passage: show the key word the label was read from,
            // skipped when it duplicates the label.
            Section(stringResource(R.string.word_read_as)) {
                Text(
                    text = entry.keyWord,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // When no bitmap comes back, both the image section and the viewer are left out.
        val screenshot = rememberScreenshot(entry.screenshot)
        if (screenshot != null) {
            Section(stringResource(R.string.word_image)) {
                ScreenshotPreview(
                    bitmap = screenshot,
                    mark = entry.screenshotMark,
                    onClick = { viewing.value = true },
                )
            }
            if (viewing.value) {
                // The viewer renders only while a screenshot has loaded, so a true flag with no
                // bitmap shows nothing. Keying the dismiss lambda on the state keeps it the same
                // instance across recompositions until a different state object is passed in.
                ScreenshotViewer(
                    bitmap = screenshot,
                    mark = entry.screenshotMark,
                    onDismiss = remember(viewing) { { viewing.value = false } },
                )
            }
        }
        entry.translation?.let { translation ->
            Section(stringResource(R.string.word_translation)) {
                WordTranslation(translation = translation)
            }
        }
        if (!entry.notes.isNullOrBlank()) {
            Section(stringResource(R.string.word_notes)) {
                WordNotes(notes = entry.notes)
            }
        }
        // Only relevant when the meaning was actually hand-edited — for an untouched
        // copy the dictionary quote above already shows it.
        val edited = entry.dictionary?.takeIf { it.userEdited && it.originalGlosses.isNotEmpty() }
        // An edited copy whose glosses are empty matches neither branch, so it shows only the
        // explanation above and no meaning section.
        if (edited != null) {
            Section(stringResource(R.string.word_dictionary_meaning)) {
                WordDictionaryMeaning(
                    heading = entry.dictionaryHeadword ?: entry.label,
                    reading = entry.reading,
                    glosses = edited.originalGlosses,
                )
            }
        }

        HorizontalDivider()

        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Without a collection, the collection row is left out, and the source title below is
            // compared against null, so it always shows.
            collection?.let { Detail(stringResource(R.string.word_collection), collectionName(it)) }
            Detail(stringResource(R.string.word_kind), stringResource(sourceKindLabel(entry.source.kind)))
            // Skipped when it just repeats the collection's name.
            entry.source.title?.takeIf { it != collection?.name }?.let {
                Detail(stringResource(R.string.word_source), it)
            }
            entry.sourceReference?.let {
                Detail(stringResource(R.string.detail_edit_source_reference), it)
            }
            // The saved row appears only when formatDate returns a value.
            formatDate(entry.createdAt)?.let { Detail(stringResource(R.string.word_saved), it) }
            entry.dictionary?.attribution?.let { attribution ->
                // The dictionary's own attribution line.
                Text(
                    attribution,
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
