/*
 * Renders a finished passage translation inside a BoxWithConstraints scope, handing the measured
 * maximum width to evenLines to derive the text style. Prominent mode uses a larger,
 * primary-coloured style with no height limit, while the other mode uses muted bodyMedium text in
 * a scrolling box. Below the text it can list the notebook terms that were applied and show a
 * feedback footer.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabelor.lookup.R

fun interface TranslationTextContent {
    @Composable
    operator fun BoxWithConstraintsScope.invoke()
}

/**
 * The returned content reads constraints from its BoxWithConstraints receiver, so it must be
 * invoked inside one; a null feedback omits the footer.
 */
internal fun translationTextContent(prominent: Boolean, translation: PassageTranslation, feedback: FeedbackUi?) = TranslationTextContent {
    // Prominent text overrides bodyLarge to 18sp with a 28sp line height, while the other mode
    // keeps the theme's bodyMedium unchanged.
    val style = if (prominent) {
        MaterialTheme.typography.bodyLarge.copy(fontSize = 18.sp, lineHeight = 28.sp)
    } else {
        MaterialTheme.typography.bodyMedium
    }
    // BoxWithConstraints so we can even the line lengths from the measured column width.
    val maxWidth = constraints.maxWidth
    // Callers must pass a Done value, because any other PassageTranslation subtype makes this cast
    // throw a ClassCastException.
    val done = translation as PassageTranslation.Done
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // constraints.maxWidth is measured in pixels, and evenLines receives the current density
        // along with it.
        Text(
            text = done.text,
            style = evenLines(style, done.text, maxWidth, LocalDensity.current),
            color = if (prominent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            // Prominent: full width, unlimited; otherwise a scrollable box capped at 120dp.
            modifier = if (prominent) {
                Modifier
            } else {
                Modifier.heightIn(max = 120.dp).verticalScroll(rememberScrollState())
            },
        )
        // Notebook terms used for this translation.
        if (done.terms.isNotEmpty()) {
            // The terms are joined with commas into a single format argument, and at most two
            // lines show, with an ellipsis beyond that.
            Text(
                text = stringResource(R.string.translation_terms_used, done.terms.joinToString(", ")),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.75f),
                modifier = Modifier.padding(top = 2.dp),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Feedback on the translation.
        if (feedback != null) {
            FeedbackFooter(feedback, modifier = Modifier.padding(top = 2.dp))
        }
    }
}
