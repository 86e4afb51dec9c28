package com.drabelor.lookup.notebook

/** A point marked on an entry's screenshot, as fractions 0..1 of its width and height. */
data class ScreenshotMark(val x: Float, val y: Float)
