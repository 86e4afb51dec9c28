package com.drabelor.lookup.report

/** Which lookup surface a report was opened from; [wire] is its snapshot value. */
enum class ReportSurface(val wire: String) { POPUP("popup"), LOOKUP_PAGE("lookupPage") }
