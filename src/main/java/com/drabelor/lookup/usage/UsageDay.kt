/*
 * One date's counters keyed by name; dotted names nest when serialized.
 */
package com.drabelor.lookup.usage

internal data class UsageDay(val date: String, val counts: Map<String, Int>)
