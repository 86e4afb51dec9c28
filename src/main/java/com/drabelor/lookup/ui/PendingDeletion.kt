package com.drabelor.lookup.ui

/** A deletion that can still be restored. */
class PendingDeletion(
    val message: String,
    val restore: () -> Unit,
    val forget: () -> Unit = {},
)
