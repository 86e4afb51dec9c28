/*
 * Turns the view model's clear-filters call into a plain no-argument callback.
 */
package com.drabelor.lookup.ui

/** Calls [WordsViewModel.clearFilters]. */
internal class ClearFiltersAction(private val viewModel: WordsViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearFilters()
    }
}
