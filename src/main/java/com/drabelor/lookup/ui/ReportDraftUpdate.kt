package com.drabelor.lookup.ui

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.drabelor.lookup.report.LookupReportInput

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Encodes the capture off the main thread, then stores a new draft offering
 * the capture (preselected) and the page (not selected) as report images.
 */
internal suspend fun updateReportDraft(
    shot: Bitmap?,
    page: File?,
    input: LookupReportInput,
    context: Context,
    background: Int,
    starting: MutableState<Boolean>,
    report: MutableState<ReportDraft?>,
) {
    // A null shot gives no capture image, so the draft then offers at most the page.
    val image = shot?.let { bitmap ->
        withContext(Dispatchers.IO) { encodeCapture(context, bitmap, background) }
    }
    // Cleared only after encoding finishes, and before the new draft is stored.
    starting.value = false
    val images = listOfNotNull(
        image?.let { ReportImage(ReportImageKind.CAPTURE, it, true) },
        page?.let { ReportImage(ReportImageKind.PAGE, it.path, false) },
    )
    // Only the capture starts selected; the page is offered but stays out of the selection.
    report.value = ReportDraft(input, images, listOfNotNull(image))
}
