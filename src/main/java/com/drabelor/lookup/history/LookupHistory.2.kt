package com.drabelor.lookup.history

/** Ceiling on how many past lookups are kept. */
const val LOOKUP_HISTORY_LIMIT = 100
