/*
 * Renders one row of a lazy collection list: it picks the collection at index, looks up its count
 * and works out whether it is current, then passes these to CollectionRow.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.drabelor.lookup.notebook.Collection

@Composable
private fun LazyItemScope.CollectionItem(
	index: Int,
	items: List<Collection>,
	onOpen: (String) -> Unit,
	counts: State<Map<String, Int>>,
	currentId: State<String>,
	collections: State<List<Collection>>
)
{
	val collection = items[index]
	// A collection missing from the counts map shows a count of 0.
	val count = counts.value[collection.id] ?: 0
	// When the current id matches no collection, the inbox is shown as current.
	val isCurrent = if (collection.id == currentId.value)
	{
		true
	}
	else
	{
		collections.value.none { it.id == currentId.value } && isInbox(collection)
	}

	// Keyed on onOpen and collection, so the same click action is reused across recompositions
	// until either one changes.
	val onClick = remember(onOpen, collection) { CollectionOpenAction(onOpen, collection) }
	CollectionRow(
		collection,
		count,
		isCurrent,
		onClick
	)
}
