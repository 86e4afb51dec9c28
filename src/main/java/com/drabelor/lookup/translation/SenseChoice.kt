package com.drabelor.lookup.translation

import com.drabelor.lookup.account.ExplainSense
import com.drabelor.lookup.dictionary.EntryResult
import com.drabelor.lookup.dictionary.SenseResult

/** One row of the explanation's sense picker: what is sent, and the entry and sense it came from. */
data class SenseChoice(val request: ExplainSense, val entry: EntryResult, val sense: SenseResult)
