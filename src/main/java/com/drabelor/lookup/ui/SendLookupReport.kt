/*
 * Turns a report draft into one account report: selected images become JPEG data, and the draft's
 * input, passage, results and translation become a snapshot.
 */
package com.drabelor.lookup.ui

import android.content.Context

import com.drabelor.lookup.NotebookApplication
import com.drabelor.lookup.report.ReportParts
import com.drabelor.lookup.report.buildReportSnapshot

import java.io.File

/** Sends the evidence the user selected; the service receives nothing else. */
internal suspend fun sendLookupReport(
    report: ReportDraft,
    app: NotebookApplication,
    context: Context,
): String {
    val selected = report.images.filter { it.path in report.selected }
    // If reportJpeg yields null for any selected file, the whole send fails with UnreadableImage
    // rather than skipping it.
    val jpegs = selected.map { reportJpeg(context, File(it.path)) ?: throw UnreadableImage() }
    return app.account.sendReport(
        "lookup",
        report.description,
        buildReportSnapshot(
            report.input,
            ReportParts(report.passage, report.results, report.translation),
        ),
        jpegs,
    )
}
