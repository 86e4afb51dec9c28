/*
 * Renders notes text as a column of headings, bullet rows and paragraphs, using the blocks that
 * NotesMarkdown parses from it. Each block's text goes through inline, which turns NotesMarkdown
 * spans into bold or italic runs of an AnnotatedString. Body text and emphasised paragraphs use
 * the Japanese locale list.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.drabelor.lookup.notebook.NotesMarkdown

@Composable
fun NotesText(
    notes: String,
    modifier: Modifier = Modifier,
) {
    // Parsing is cached against the notes string, so recomposition re-parses only when the text
    // changes.
    val blocks = remember(notes) { NotesMarkdown.blocks(notes) }
    val bodyStyle = MaterialTheme.typography.bodyMedium.copy(localeList = Japanese)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The index is used only to drop the top padding of a heading that is the first block.
        blocks.forEachIndexed { index, block ->
            when (block) {
                is NotesMarkdown.Block.Heading -> Text(
                    inline(block.text),
                    style = if (block.level == 3) {
                        MaterialTheme.typography.labelSmall
                    } else {
                        MaterialTheme.typography.titleSmall
                    },
                    color = if (block.level == 3) {
                        MaterialTheme.colorScheme.tertiary
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                    modifier = Modifier.padding(top = if (index == 0) 0.dp else 4.dp),
                )

                is NotesMarkdown.Block.Bullet -> Row {
                    // The fixed 16dp width of the bullet glyph keeps every bullet's text starting
                    // at the same offset.
                    Text(
                        "•",
                        style = bodyStyle,
                        modifier = Modifier.width(16.dp),
                    )
                    Text(inline(block.text), style = bodyStyle)
                }

                is NotesMarkdown.Block.Paragraph -> {
                    // The result is non-null only for a one-line paragraph whose spans list has
                    // exactly one element; more lines or more spans give null.
                    val soleSpan = block.lines.singleOrNull()
                        ?.let(NotesMarkdown::spans)
                        ?.singleOrNull()
                    // A null soleSpan, or a non-bold one, falls back to the body style.
                    val style = if (soleSpan?.bold == true) {
                        MaterialTheme.typography.titleMedium.copy(localeList = Japanese)
                    } else {
                        bodyStyle
                    }
                    // The lines are rejoined with newlines so that the paragraph renders as a
                    // single Text.
                    Text(inline(block.lines.joinToString("\n")), style = style)
                }
            }
        }
    }
}

/**
 * False flags map to null rather than to Normal, so an unmarked span keeps the weight and style
 * inherited from its Text.
 */
private fun inline(text: String): AnnotatedString = buildAnnotatedString {
    NotesMarkdown.spans(text).forEach { span ->
        withStyle(
            SpanStyle(
                fontWeight = span.bold.takeIf { it }?.let { FontWeight.Bold },
                fontStyle = span.italic.takeIf { it }?.let { FontStyle.Italic },
            ),
        ) { append(span.text) }
    }
}
