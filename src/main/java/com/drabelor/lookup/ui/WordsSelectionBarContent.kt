/*
 * Provides the action buttons of a words selection bar as a composable lambda run inside a Row:
 * select all, move to a collection through a dropdown menu, and delete. The class holds no state
 * of its own. It reads and sets MutableState flags owned by its creator: choosingCollection
 * controls whether the menu is open, and creating and deleting are only ever set to true here.
 * Picking a collection closes the menu before the move starts; the last menu item closes the menu
 * and raises the creating flag instead.
 */
package com.drabelor.lookup.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.R
import com.drabelor.lookup.notebook.Collection

// 选择栏的操作按钮:全选、移动到集合(下拉菜单,可新建集合)、删除。
internal class WordsSelectionBarContent(
    private val words: WordsViewModel,
    private val deleting: MutableState<Boolean>,
    private val choosingCollection: MutableState<Boolean>,
    private val creating: MutableState<Boolean>,
    private val collections: State<List<Collection>>,
    private val app: NotebookApplication,
    private val onMessage: (String) -> Unit,
    private val context: Context,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // remember keyed on words keeps the same bound method reference across recompositions, so
        // onClick stays stable while the view model is unchanged.
        IconButton(onClick = remember(words) { words::selectAll }) { SelectAllIcon() }
        Box(contentAlignment = Alignment.TopStart) {
            // This only opens the menu; it is closed by onDismissRequest or by either kind of menu
            // item.
            IconButton(onClick = { choosingCollection.value = true }) { DriveFileMoveIcon() }
            DropdownMenu(
                expanded = choosingCollection.value,
                onDismissRequest = { choosingCollection.value = false },
            ) {
                // Reading collections.value here recomposes the menu when the list changes; with
                // an empty list the menu shows only the divider and the create item.
                collections.value.forEach { collection ->
                    val name = collectionName(collection)
                    // 仅当所捕获的值变化时才重建点击 lambda。
                    DropdownMenuItem(
                        text = { Text(text = name) },
                        onClick = remember(words, app, onMessage, context, collection, name) {
                            {
                                choosingCollection.value = false
                                // The name passed on is the one computed by collectionName for the
                                // menu text, not read again from collection.
                                moveSelectedWords(words, app, onMessage, context, collection.id, name)
                            }
                        },
                    )
                }
                HorizontalDivider()
                // 关闭菜单并打开新建集合对话框。
                DropdownMenuItem(
                    text = { Text(text = stringResource(R.string.create_collection)) },
                    onClick = remember(creating) {
                        {
                            choosingCollection.value = false
                            creating.value = true
                        }
                    },
                    leadingIcon = { CollectionAddIcon() },
                )
            }
        }
        // Nothing in this class clears deleting, so resetting it is left to whoever owns the
        // state.
        IconButton(onClick = { deleting.value = true }) { DeleteIcon() }
    }
}
