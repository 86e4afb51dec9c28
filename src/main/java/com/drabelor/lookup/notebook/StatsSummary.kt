/*
 * Holds the five counts that statsSummary computes from a list of entries.
 */
package com.drabelor.lookup.notebook

data class StatsSummary(val total: Int, val today: Int, val week: Int, val month: Int, val activeDays: Int)
