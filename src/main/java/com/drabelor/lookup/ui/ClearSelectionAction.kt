/*
 * Wraps a no-argument callback that clears the words view model's selection.
 */
package com.drabelor.lookup.ui

private class ClearSelectionAction(
    private val model: WordsViewModel
) : () -> Unit {
    override fun invoke() {
        model.clearSelection()
    }
}
