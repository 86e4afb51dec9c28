package com.drabelor.lookup.ui

import androidx.compose.material3.SwipeToDismissBoxState

/** A mutable holder for a swipe-to-dismiss state. */
class SwipeStateRef { var state: SwipeToDismissBoxState? = null }
