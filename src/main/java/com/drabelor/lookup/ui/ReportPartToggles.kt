package com.drabelor.lookup.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.drabelor.lookup.R

/** The "what to include" toggles for the report's three parts. */
private class ReportPartToggles(
    private val report: ReportDraft,
    private val editable: Boolean,
) {

    @Composable
    operator fun FlowRowScope.invoke() {
        // Each toggle writes one boolean on the draft, and all three lock together through
        // editable. remember(report) keeps one callback per draft across recompositions.
        ReportPart(
            label = stringResource(R.string.report_part_passage),
            checked = report.passage,
            enabled = editable,
            onCheckedChange = remember(report) { { checked -> report.passage = checked } },
        )
        ReportPart(
            label = stringResource(R.string.report_part_results),
            checked = report.results,
            enabled = editable,
            onCheckedChange = remember(report) { { checked -> report.results = checked } },
        )
        ReportPart(
            label = stringResource(R.string.report_part_translation),
            checked = report.translation,
            enabled = editable,
            onCheckedChange = remember(report) { { checked -> report.translation = checked } },
        )
    }
}
