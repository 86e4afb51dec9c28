package com.drabelor.lookup.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * State of a translation slide: whether it runs, where it starts and its
 * open and target values.
 */
internal class TranslationMotion {
    var running = false

    var from: Dp = 0.dp

    var open = 0f

    var towards = 0f

    /**
     * Starts a slide; running stays true until something outside sets it false.
     */
    fun start(from: Dp, open: Float, towards: Float) {
        running = true
        this.from = from
        this.open = open
        this.towards = towards
    }
}
