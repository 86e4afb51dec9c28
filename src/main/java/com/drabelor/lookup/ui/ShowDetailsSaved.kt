package com.drabelor.lookup.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.drabelor.lookup.R

/** Confirms a successful save in the page's snackbar. */
internal suspend fun showDetailsSaved(
    snackbar: SnackbarHostState,
    context: Context,
) {
    // showSnackbar suspends until the snackbar is dismissed or times out.
    snackbar.showSnackbar(context.getString(R.string.detail_details_saved))
}
