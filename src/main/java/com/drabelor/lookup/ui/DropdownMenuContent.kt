/*
 * Builds the entries of an overflow dropdown menu for a lookup popup, inside the caller's column
 * scope. Action entries first set menuOpen to false and then run their action. The two toggle
 * entries write a setting through app.settings and leave the menu open. Their trailing icons read
 * the State values passed in, so they redraw when those values change. Whether the Read, Add term
 * and Report entries appear depends on which nullable inputs are present.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R

/**
 * Only menuOpen and addingTerm are written by this class; the other State values are only read,
 * and settings changes go through app.settings.
 */
class DropdownMenuContent(
    private val readScreen: ReadScreen?,
    private val request: LookupRequest?,
    private val session: LookupSession,
    private val onOpenNotebook: (MainTab, SettingsSection?) -> Unit,
    private val report: (() -> Unit)?,
    private val translateByDefault: State<Boolean>,
    private val app: NotebookApplication,
    private val closeOnSave: State<Boolean>,
    private val menuOpen: MutableState<Boolean>,
    private val addingTerm: MutableState<Boolean>
) {

    /**
     * Declared as a ColumnScope extension operator, so inside a menu's column content the caller
     * can call the instance like a function.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Both readScreen and request must be non-null, even though the click handler only uses
        // readScreen.
        if (readScreen != null && request != null) {
            DropdownMenuItem(
                text = { ReadLabel() },
                onClick = {
                    menuOpen.value = false
                    readScreen.onRead()
                },
                leadingIcon = { ReadIcon() }
            )
        }
        // Only raises the addingTerm flag; opening the add-term UI is left to whoever observes
        // that flag.
        if (session.collection != null) {
            DropdownMenuItem(
                text = { AddTermLabel() },
                onClick = {
                    menuOpen.value = false
                    addingTerm.value = true
                },
                leadingIcon = { AddTermIcon() }
            )
        }
        DropdownMenuItem(
            text = { OpenNotebookLabel() },
            onClick = {
                menuOpen.value = false
                onOpenNotebook(MainTab.Words, null)
            },
            leadingIcon = { OpenNotebookIcon() }
        )
        DropdownMenuItem(
            text = { SettingsLabel() },
            onClick = {
                menuOpen.value = false
                onOpenNotebook(MainTab.Settings, null)
            },
            leadingIcon = { SettingsIcon() }
        )
        // Shown only when a report callback was supplied; the divider below always follows this
        // group.
        if (report != null) {
            DropdownMenuItem(
                text = { ReportSentenceLabel() },
                onClick = {
                    menuOpen.value = false
                    report.invoke()
                },
                leadingIcon = { ReportSentenceIcon() }
            )
        }
        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
        // The new value is the negation of what translateByDefault holds at click time. For
        // example, false flips to true and is saved; then, if a request exists, the text is
        // unedited and no translation is shown, toggleTranslation runs once. Switching the setting
        // off does not hide an open translation.
        DropdownMenuItem(
            text = { TranslateByDefaultLabel() },
            onClick = {
                val value = !translateByDefault.value
                app.settings.setTranslateByDefault(value)
                // Show the translation right away when the setting gets switched on
                if (
                    value &&
                    request != null &&
                    session.editedText == null &&
                    !session.translationShown
                ) {
                    session.toggleTranslation()
                }
            },
            modifier = Modifier.semantics {
                // Announces the entry as a switch to accessibility services; the toggle icon
                // itself has no content description.
                role = Role.Switch
            },
            leadingIcon = { TranslateByDefaultIcon() },
            trailingIcon = {
                Icon(
                    painter = painterResource(
                        id = if (translateByDefault.value) R.drawable.round_toggle_on_24
                        else R.drawable.round_toggle_off_24
                    ),
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        )
        // Unlike the translate toggle, this only flips the stored setting and has no immediate
        // effect on the session.
        DropdownMenuItem(
            text = { CloseOnSaveLabel() },
            onClick = {
                app.settings.setClosePopupOnSave(!closeOnSave.value)
            },
            modifier = Modifier.semantics {
                role = Role.Switch
            },
            leadingIcon = { CloseOnSaveIcon() },
            trailingIcon = {
                Icon(
                    painter = painterResource(
                        id = if (closeOnSave.value) R.drawable.round_toggle_on_24
                        else R.drawable.round_toggle_off_24
                    ),
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        )
    }
}
