/*
 * Shows the three include toggles in the caller's flow row, each bound to a Boolean on the
 * ReportDraft. Every callback writes straight to the draft, and all three toggles are disabled
 * together when editable is false.
 */
package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

/** The "what to include" toggles for the report's three parts. */
internal class ReportPartToggles(
    private val report: ReportDraft,
    private val editable: Boolean,
) {

    @Composable
    operator fun FlowRowScope.invoke() {
        // Each onTick lambda is remembered per draft, so it is rebuilt only when a different
        // ReportDraft is passed in.
        ReportPart(
            name = stringResource(R.string.report_part_passage),
            ticked = report.passage,
            enabled = editable,
            onTick = remember(report) { { checked -> report.passage = checked } },
        )
        ReportPart(
            name = stringResource(R.string.report_part_results),
            ticked = report.results,
            enabled = editable,
            onTick = remember(report) { { checked -> report.results = checked } },
        )
        ReportPart(
            name = stringResource(R.string.report_part_translation),
            ticked = report.translation,
            enabled = editable,
            onTick = remember(report) { { checked -> report.translation = checked } },
        )
    }
}
