/*
 * Builds the body of a dropdown menu for choosing the AI level: one radio row for each of the two
 * levels, a note with the credits left, and a link to settings. The composable takes all its state
 * from the caller. It closes the menu by clearing open on every item click. It writes the new
 * level through app.settings. It may raise explaining, reading infoHidden to decide.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import com.drabelor.lookup.account.AccountStatus

import java.text.NumberFormat

/**
 * Must be called inside a ColumnScope, such as a dropdown menu's content, because it emits several
 * sibling rows.
 */
@Composable
internal fun ColumnScope.TranslationModeChipMenu(

    onOpenSettings: () -> Unit,

    choice: AiLevelChoice,

    app: NotebookApplication,

    infoHidden: State<Boolean>,

    explaining: MutableState<Boolean>,

    open: MutableState<Boolean>,

    account: State<AccountStatus>

) {
    // One radio row per AI level
    Column(modifier = Modifier.selectableGroup()) {
        // Only these two levels are offered; if chosen equals neither, no row appears checked.
        for (level in listOf(choice.standard, choice.advanced)) {
            val selected = (level == choice.chosen)
            // The semantics role and the selectableGroup on the parent make accessibility services
            // announce these rows as one radio group.
            DropdownMenuItem(
                text = {
                    Text(aiLevelName(level))
                },
                leadingIcon = {
                    Icon(
                        imageVector = if (selected) Icons.Filled.RadioButtonChecked else Icons.Filled.RadioButtonUnchecked,
                        contentDescription = null
                    )
                },
                onClick = {
                    open.value = false
                    if (!selected) {
                        // The level is written only when it changes, so tapping the checked row
                        // just closes the menu.
                        app.settings.setAiLevel(level.id)
                        // Switching to the advanced level explains it first unless that info is hidden
                        if (level == choice.advanced && !infoHidden.value) {
                            // The flag is raised after the menu is already closed, so whatever
                            // observes explaining is not shown over the menu.
                            explaining.value = true
                        }
                    }
                },
                modifier = Modifier.semantics { role = Role.RadioButton; this.selected = selected }
            )
        }
    }
    // Explanation note and, when known, the credits left
    Column(modifier = Modifier.widthIn(max = 280.dp).padding(horizontal = 12.dp, vertical = 8.dp)) {
        Text(
            text = stringResource(R.string.lookup_mode_explain_too),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // With null credits the count line is omitted entirely.
        account.value.credits?.let { credits ->
            val left = creditsLeft(credits)
            // The plural form is picked from the raw count, while the shown number is
            // locale-formatted, for example 1234 shown as "1,234" in an English locale.
            Text(
                text = pluralStringResource(
                    R.plurals.lookup_mode_credits_left,
                    left,
                    NumberFormat.getIntegerInstance().format(left)
                ),
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    HorizontalDivider()
    // The menu is closed before onOpenSettings runs.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.lookup_mode_open_settings)) }, onClick = {
            open.value = false
            onOpenSettings()
        },
        leadingIcon = { Icon(Icons.Filled.Settings, contentDescription = null) }
    )
}
