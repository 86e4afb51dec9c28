/*
 * The kinds of report images; add only ever creates ADDED ones.
 */
package com.drabelor.lookup.ui

enum class ReportImageKind { CAPTURE, PAGE, ADDED }
