package com.drabelor.lookup.report

/** Where the looked-up text came from. */
data class ReportSource(
    val via: String?,
    val readerApp: String? = null,
    val collectionKind: String? = null,
    val image: String? = null,
    val pageKind: String? = null,
)
