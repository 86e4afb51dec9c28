package com.drabelor.lookup.ui

// An image offered with a report. Owned files are deleted when the draft is discarded.
class ReportImage(
    val kind: ReportImageKind,
    val path: String,
    val owned: Boolean,
    val number: Int = 0,
)
