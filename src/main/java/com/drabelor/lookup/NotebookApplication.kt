package com.drabelor.lookup

import android.content.Context
import android.os.Build

/**
 * Throws ClassCastException if the application context is not a NotebookApplication.
 */
val Context.app: NotebookApplication
    get() = applicationContext as NotebookApplication

private const val TAG = "Notebook"
const val TIMING_TAG = "Timing"

/**
 * The phone's make and model for display, with the make's first letter
 * capitalised. Falls back to "Android" when both are blank, and leaves the
 * make out when the model already starts with it.
 */
fun phoneName(
    manufacturer: String = Build.MANUFACTURER.orEmpty(),
    model: String = Build.MODEL.orEmpty(),
): String {
    // Only the first letter changes: "samsung" becomes "Samsung" and "LGE" stays "LGE".
    val make = manufacturer.trim().replaceFirstChar { it.titlecase() }
    val product = model.trim()
    return when {
        product.isEmpty() -> make.ifEmpty { "Android" }
        make.isEmpty() -> product
        // some builds already put the make in the model ("samsung SM-S928B")
        product.startsWith(make, ignoreCase = true) -> product
        else -> "$make $product"
    }
}
