/*
 * Builds the entries of a collection's dropdown menu: open its terms, plus rename and delete for
 * any collection that isInbox rejects. Each entry first closes the menu by clearing menuOpen.
 * Rename and delete only set the renaming or deleting flag, and acting on those flags is left to
 * whoever holds that state.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R
import com.drabelor.lookup.notebook.Collection

/**
 * Must be called inside a ColumnScope, such as a dropdown menu's content, because the entries are
 * placed into that column.
 */
@Composable
internal fun ColumnScope.CollectionMenuItems(
    menuOpen: MutableState<Boolean>,
    onOpenTerms: () -> Unit,
    collection: Collection,
    renaming: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
) {
    // The click lambda is remembered against menuOpen and onOpenTerms, so it is rebuilt only when
    // one of them changes, and the menu closes before onOpenTerms runs.
    DropdownMenuItem(
        text = { Text(stringResource(R.string.collection_open_terms)) },
        onClick = remember(menuOpen, onOpenTerms) { { menuOpen.value = false; onOpenTerms() } },
        leadingIcon = { Icon(Icons.AutoMirrored.Filled.MenuBook, contentDescription = null) },
    )
    // The inbox can be neither renamed nor deleted.
    if (!isInbox(collection)) {
        DropdownMenuItem(
            text = { Text(stringResource(R.string.collection_rename)) },
            onClick = remember(menuOpen, renaming) { { menuOpen.value = false; renaming.value = true } },
            leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
        )
        // Shown only together with rename and delete, keeping delete apart from rename.
        HorizontalDivider()
        DropdownMenuItem(
            text = { Text(stringResource(R.string.collection_delete)) },
            onClick = remember(menuOpen, deleting) { { menuOpen.value = false; deleting.value = true } },
            leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
        )
    }
}
