/*
 * A failed report's message, with a flag for whether to offer a retry.
 */
package com.drabelor.lookup.ui

data class ReportError(val message: String, val retry: Boolean)
